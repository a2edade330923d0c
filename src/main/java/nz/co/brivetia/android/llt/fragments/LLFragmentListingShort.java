/*
 * Shows a compact summary of one listing: name, address, distance, love count badge and image.
 * Below that it shows either the first love left on the listing or a prompt to add one. setData
 * must be called before the view is built, because onCreateView and populateListingView read the
 * listing straight away. The image and the toolbar Details action both go through onListingDetails
 * to the detail screen; the love card opens its author's profile, and the prompt opens the love
 * screen. The three love-area containers found in onCreateView are shared with showLoading, which
 * swaps them for the loading state.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataLove;

public class LLFragmentListingShort extends LLBaseFragment
{
  private final static String           TAG = LLFragmentListingShort.class.getSimpleName();

  /**
   * Set through setData and null until then; the view code dereferences it without a check.
   */
  private LLDataListing mListing;
  
  private View mContainerLoading;
  private View mContainerLove;
  private View mContainerNoLove;
  
  public LLFragmentListingShort()
  {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                           Bundle savedInstanceState) 
  {
    mActivity.setTitle( mListing.getListingName() );
    mActivity.setToolbarButton( null, 0 );
    mActivity.enableMenu();
    
    View view = inflater.inflate( getLayoutId( "fragment_listing_short" ), 
                                  container, 
                                  false);           
    
    mContainerLoading = view.findViewById( getViewId( "container_loading" ) );
    
    mContainerLove = view.findViewById( getViewId( "container_love" ) );
    // The no-love container is the view with id button_love, so tapping it is what starts adding a
    // love.
    mContainerNoLove = view.findViewById( getViewId( "button_love" ) );
    
    mContainerNoLove.setOnClickListener( new View.OnClickListener() 
    {
      @Override
      public void onClick( View v ) 
      {
        // The listing is handed over after navigateToScreen returns, and the love screen reads it
        // when it builds its view, so this depends on that view being created later.
        LLFragmentLove f = (LLFragmentLove)mActivity.navigateToScreen( LLMainActivity.Screen.LOVE_STEP2 );
        f.setData( mListing );
      }
    } );

    // Runs after the three containers are found, because it sets their visibility.
    populateListingView( view );
    
    view.findViewById( getViewId( "button_comment" ) ).setOnClickListener( mOnClickComment );
    
    return view;
  }
  
  public void setData( LLDataListing value )
  {
    mListing = value;
  }
  
  private void populateListingView( View view )
  {
    TextView title = (TextView)view.findViewById(getViewId("item_title"));
    title.setText( mListing.getListingName() );
    
    TextView address = (TextView)view.findViewById(getViewId("item_address"));
    address.setText( mListing.getFormattedAddress() );
    
    TextView distance = (TextView)view.findViewById(getViewId("item_distance"));
    distance.setText( mListing.getFormattedDistance() );
    
    TextView loves = (TextView)view.findViewById(getViewId("item_love_count"));
    loves.setText( String.valueOf( mListing.getLoveCount() ) ) ;
    
    ImageView imgView = (ImageView)view.findViewById( getViewId( "item_image" ) );
    View imgProgress = view.findViewById( getViewId( "progress_bar" ) );
    
    loadImageFromUrl( imgView, imgProgress, mListing.getListingImageUrl() );
    
    View container = view.findViewById(getViewId("container_love_count"));
    // A count of zero or less hides the badge with INVISIBLE, which keeps its space in the layout.
    if( mListing.getLoveCount() > 0 )
    {
      container.setVisibility( View.VISIBLE );
    }
    else
    {
      container.setVisibility( View.INVISIBLE );
    }
    
    view.findViewById( getViewId( "item_image" ) ).setOnClickListener( mOnClickViewDetails );
    
    // Replaces the empty toolbar button set in onCreateView with a Details action.
    mActivity.setToolbarButton( "Details", 0 );
    mActivity.setToolbarButtonAction( new Runnable()
    {
      @Override
      public void run() 
      {
        onListingDetails();
      }
    } );
    
    // show or hide love or missing love
    mContainerLove.setVisibility( View.GONE );
    // All three states are hidden first so that exactly one is made visible below.
    mContainerNoLove.setVisibility( View.GONE );
    mContainerLoading.setVisibility( View.GONE );
    
    // Only the first love is displayed: with three available loves, getLove(0) fills the card and
    // the other two are not shown here.
    if( mListing.getAvailableLovesCount() == 0 )
    {
      mContainerNoLove.setVisibility( View.VISIBLE );
    }
    else
    {
      mContainerLove.setVisibility( View.VISIBLE );
      formatLoveView( mContainerLove, mListing.getLove( 0 ) );
    }
  }
  
  /**
   * Fills a love card with author, date, title and text, and loads the avatar without a progress
   * view. The whole card is made to open the author's profile; love is final so the click listener
   * can capture it.
   */
  private void formatLoveView( View view, final LLDataLove love )
  {
    TextView who = (TextView)view.findViewById( getViewId( "item_love_who" ) );
    who.setText( love.authorName );
    
    TextView when = (TextView)view.findViewById( getViewId( "item_love_when" ) );
    when.setText( love.formattedDate );
    
    TextView title = (TextView)view.findViewById( getViewId( "item_love_title" ) );
    title.setText( love.title );
    
    TextView text = (TextView)view.findViewById( getViewId( "item_love_text" ) );
    text.setText( love.description );
    
    ImageView imgView = (ImageView)view.findViewById( getViewId( "item_profile_image" ) );
    loadImageFromUrl( imgView, null, love.authorAvatarUrl );
    
    view.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        LLFragmentUserProfile f = 
            (LLFragmentUserProfile)mActivity.navigateToScreen( LLMainActivity.Screen.USER_PROFILE );
        f.setUserId( love.authorUserId );
      }
    } );
  }
  
  private View.OnClickListener mOnClickViewDetails = new View.OnClickListener() 
  {
    @Override
    public void onClick(View v)
    {
      onListingDetails();
    }
  };

  private View.OnClickListener mOnClickComment = new View.OnClickListener() 
  {
    @Override
    public void onClick( View v )
    {
      Toast.makeText( mActivity, "comment clicked", Toast.LENGTH_SHORT ).show();
    }
  };
  
  /**
   * Shows only the loading container, and assumes onCreateView has already found all three
   * containers.
   */
  @Override
  public void showLoading()
  {
    mContainerLoading.setVisibility( View.VISIBLE );
    mContainerLove.setVisibility( View.GONE );
    mContainerNoLove.setVisibility( View.GONE );
  }

  /**
   * Shared by the image click and the toolbar Details action, so both open the same detail screen
   * for the current listing.
   */
  private void onListingDetails()
  {
    LLFragmentListingDetail f = 
        (LLFragmentListingDetail)mActivity.navigateToScreen( LLMainActivity.Screen.LISTING_DETAIL );
    f.setData( mListing );
  }
}
