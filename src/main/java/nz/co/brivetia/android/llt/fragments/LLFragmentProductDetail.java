/*
 * Shows one product: image, name, a link to its listing, an HTML description, the price, and a
 * picker for each variant option. setData must be called before the view is built. Each spinner
 * selection re-reads every spinner and asks the product for a variant matching the chosen
 * name/value pairs. A match loads that variant's image, scrolls to the top and shows a buy button
 * that opens the in-app browser at the variant's buy address; no match hides the button. A product
 * with no options checks once for a variant, using an empty selection.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataProduct;
import nz.co.brivetia.android.llt.data.LLProductVariant;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LLFragmentProductDetail extends LLBaseFragment
{
  protected static final String         TAG = LLFragmentProductDetail.class.getSimpleName();
  
  private LLDataProduct                 mProduct;

  public LLFragmentProductDetail()
  {  
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, 
                            Bundle savedInstanceState) 
  {
    mActivity.setTitle( mProduct.getProductName() );
    mActivity.enableMenu();
    // The toolbar button shows only the cart icon, with no text.
    mActivity.setToolbarButton( null, getDrawableId( "icon_cart" ) );
    
    View view = inflater.inflate( getLayoutId( "fragment_product_detail" ), 
                                  container, 
                                  false);           
    
    ImageView imgView = (ImageView)view.findViewById( getViewId( "item_image" ) );
    View imgProgress = view.findViewById( getViewId( "progress_bar" ) );
    loadImageFromUrl( imgView, imgProgress, mProduct.getImageUrl() );
    
    TextView productTitleView = (TextView)view.findViewById( getViewId( "product_title" ) );
    productTitleView.setText( mProduct.getProductName() );
    
    TextView listingTitleView = (TextView)view.findViewById( getViewId( "listing_title" ) );
    listingTitleView.setText( mProduct.getListingName() );
    listingTitleView.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v ) 
      {
        LLDataListing listing = mProduct.getListing();
        // When no listing is attached, tapping the listing name does nothing.
        if( listing != null  )
        {
          LLFragmentListingDetail f =
              ( LLFragmentListingDetail )
                  mActivity.navigateToScreen( LLMainActivity.Screen.LISTING_DETAIL );
          f.setData( listing );
        }
      }
    } );
    
    TextView descriptionView = (TextView)view.findViewById( getViewId( "product_description" ) );
    // Html.fromHtml turns the description's markup into styled text.
    descriptionView.setText( Html.fromHtml( mProduct.getHtmlDescription() ) );
    
    TextView priceView = (TextView)view.findViewById( getViewId( "price" ) );
    // Prints a dollar sign and two decimals, so a price of 12.5 shows as $12.50.
    priceView.setText( String.format( "$%.02f", mProduct.getPrice() ) );
    
    initVariants( view );
    
    return view;
  }
  
  public void setData( LLDataProduct data )
  {
    mProduct = data;
  }
  
//////////////////////////////////////////////////////////////////////////////////////////
////  Internal Methods
//////////////////////////////////////////////////////////////////////////////////////////  
  
  private void initVariants( View view )
  {
    LLDataProduct.VariantOptions variantOptions = mProduct.getVariantOptions();
    
    // No options means no spinners, so the check runs now with an empty selection list rather than
    // waiting for a selection.
    if( variantOptions.size() == 0 )
    {
      checkMatchingVariant( view );
    }
    else
    {
      LinearLayout layout = (LinearLayout)view.findViewById( getViewId( "layout_variants" ) );      
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 
                                                                    LinearLayout.LayoutParams.WRAP_CONTENT );
            
      Set<String> keys = variantOptions.keySet();
      // Builds one spinner per option key. For a key Size with values S and M, the entries are
      // "Size - please select one", S and M. While the prompt is selected, its text is the value
      // sent to the variant lookup.
      for( String key : keys )
      {
        List<String> list = new ArrayList<String>();
        list.add( key + " - please select one" );
        
        for( String value : variantOptions.get( key ) )
        {
          list.add( value );
        }
       
        Spinner spinner = new Spinner( mActivity );
          
        spinner.setOnItemSelectedListener( mOnItemSelectedListener );
        // The key is stored as the spinner's tag and read back as the option name in
        // checkMatchingVariant.
        spinner.setTag( key );
        
        // A single LayoutParams object is shared by every spinner.
        spinner.setLayoutParams( lp );
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>( mActivity,
                                                                     getLayoutId( "product_picker" ),
                                                                     list );
        dataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( dataAdapter );
          
        // checkMatchingVariant casts every child of layout_variants to Spinner, so nothing else
        // may be added to this layout.
        layout.addView( spinner );
      }
    }
  }
  
  private AdapterView.OnItemSelectedListener mOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener()
  {
    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
    {
      // Uses the fragment's root view rather than the selected row passed in, because the check
      // has to read every spinner on the screen.
      checkMatchingVariant( getView() );
    }

    @Override
    public void onNothingSelected( AdapterView<?> parent )
    {
    }
  };

  /**
   * Builds one name/value pair per spinner, in layout order, and asks the product for the variant
   * that matches them.
   */
  private void checkMatchingVariant( View view )
  {
    View buyNowButton = view.findViewById( getViewId( "button_buy_now" ) );
    
    LinearLayout layout = (LinearLayout)view.findViewById( getViewId( "layout_variants" ) );
    List<NameValuePair> selectedOptions = new ArrayList<NameValuePair>();
    
    for( int i = 0; i < layout.getChildCount(); i++ )
    {
      Spinner spinner = (Spinner)layout.getChildAt( i );
      String name = spinner.getTag().toString();
      String value = spinner.getSelectedItem().toString();
      
      Log.v( TAG, "adding variant option:" + name + ":" + value );
      selectedOptions.add( new BasicNameValuePair( name, value ) );
    }
    
    // look up the variant for the selected options; hide the buy button if none matches
    final LLProductVariant variant = mProduct.getVariantForSelectedOptions( selectedOptions );
    if( variant != null )
    {
      ImageView imgView = (ImageView)view.findViewById( getViewId( "item_image" ) );
      View imgProgress = view.findViewById( getViewId( "progress_bar" ) );
      loadImageFromUrl( imgView, imgProgress, variant.getImageUrl() );
      
      ScrollView scrollView = (ScrollView)view.findViewById( getViewId( "main_scroll_layout" ) );
      // Scrolls to the top so the new variant image is in sight.
      scrollView.smoothScrollTo( 0, 0 );
      
      buyNowButton.setVisibility( View.VISIBLE );
      
      // The listener is replaced on every match, so the button always opens the buy address of the
      // latest matched variant.
      buyNowButton.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v ) 
        {
          LLFragmentWebBrowser f = 
              ( LLFragmentWebBrowser )
                  mActivity.navigateToScreen( LLMainActivity.Screen.WEB_BROWSER );
          f.mUrl = variant.buyNowUrl;
          f.mTitle = mProduct.getProductName();
        }
      } );
    }
    else
    {
      // INVISIBLE keeps the button's space, so the layout does not shift when it hides.
      buyNowButton.setVisibility( View.INVISIBLE );
    }
  }
}
