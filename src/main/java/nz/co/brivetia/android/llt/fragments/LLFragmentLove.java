/*
 * Lets the user write what they love about a listing, optionally attach a picked image, and submit
 * both for that listing. setData must come before the view is built, since the title text uses the
 * listing name. The toolbar Upload action and the upload button both call onSubmit. onSubmit
 * rejects empty text and otherwise starts a submit request with this fragment as its callback.
 * onLoveSubmitted then thanks the user and opens the listing's detail screen.
 */
package nz.co.brivetia.android.llt.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiSubmitLoveRequest;
import nz.co.brivetia.android.llt.data.LLDataListing;

public class LLFragmentLove extends LLBaseFragment implements LLApiSubmitLoveRequest.LLApiSubmitLoveRequestCallback
{
  private LLDataListing                 mListing;
  
  private EditText                      mLoveText;
  
  /**
   * Stays null until an image is picked and is passed to the request unchanged, so a text-only
   * love sends null.
   */
  private String                        mImageFilePath;

  public LLFragmentLove()
  {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                           Bundle savedInstanceState) 
  {
    mActivity.setTitle( "What do you love?" );
    mActivity.enableMenu();
    mActivity.setToolbarButton( "Upload", 0 );
    mActivity.setToolbarButtonAction( new Runnable()
    {
      @Override
      public void run() 
      {
        onSubmit();
      }
    } );
    
    View view = inflater.inflate( getLayoutId( "fragment_love" ), 
                                  container, 
                                  false );     
    
    view.findViewById( getViewId( "button_add_picture" ) ).setOnClickListener( mOnClickAddPicture );
    view.findViewById( getViewId( "button_upload" ) ).setOnClickListener( mOnClickUpload );
    
    TextView title = (TextView)view.findViewById( getViewId( "title_text" ) );
    title.setText( "What do you love about " + mListing.getListingName() + "?" );
    
    mLoveText = (EditText)view.findViewById( getViewId( "edit" ) );
    
    return view;
  }
  
  public void setData( LLDataListing data )
  {
    mListing = data;
  }
  
//////////////////////////////////////////////////////////////////////////////////////////
////  Event Handlers
//////////////////////////////////////////////////////////////////////////////////////////  
  
  private View.OnClickListener mOnClickUpload = new View.OnClickListener()
  {
    @Override
    public void onClick( View v )
    {
      onSubmit();
    }
  };
  
  private View.OnClickListener mOnClickAddPicture = new View.OnClickListener() 
  {
    @Override
    public void onClick( View v )
    {
      // The keyboard is hidden before the picker opens.
      mActivity.hideKeyboard();
      pickImage();
    }
  };
  
//////////////////////////////////////////////////////////////////////////////////////////
////  Internal Methods
//////////////////////////////////////////////////////////////////////////////////////////  
  
  @Override
  protected void onSelectedImageFile( String filepath )
  {
    // The base handling runs first, and then the add-picture button shows the picked image as its
    // own preview.
    super.onSelectedImageFile( filepath );
    
    ImageView imgView = (ImageView)getView().findViewById( getViewId( "button_add_picture" ) );
    imgView.setImageURI( Uri.parse( filepath ) );
    
    // Only the latest pick is kept; picking again replaces the path.
    mImageFilePath = filepath;
  }
  
  protected void onSubmit()
  {
    String lovetext = mLoveText.getText().toString().trim();
    // The text is trimmed, so whitespace-only input is rejected the same way as empty input.
    if( lovetext.length() == 0  )
    {
      showErrorDialog( getStringById( "error_empty_love" ), new Runnable()
      {
        @Override
        public void run()
        {
          mActivity.showKeyboard( mLoveText ); 
        }
      } );
    }
    else
    {
      mActivity.hideKeyboard();
      LLApiSubmitLoveRequest req = new LLApiSubmitLoveRequest( mActivity, this );
      // The listing id comes from the listing set through setData.
      req.startRequestWithTextAndImageFileForListing( lovetext, mImageFilePath, mListing.getListingId() );
    }
  }
  
  @Override
  public void onLoveSubmitted()
  {
    Toast.makeText( mActivity, 
                    "Thank you for sharing what you love", 
                    Toast.LENGTH_LONG ).show();
    
    // The detail screen receives the same listing once the love has been saved.
    LLFragmentListingDetail f = (LLFragmentListingDetail)mActivity.navigateToScreen( LLMainActivity.Screen.LISTING_DETAIL );
    f.setData( mListing );
  }
}
