/*
 * Shows one user's loves as a paged list by filling in the hooks LLPagedListFragment asks for:
 * layout name, init, adapter and API request. setUserProfile must be called first, since init and
 * createApiRequest both read the profile. Each page arrives through onLoveList and is passed on to
 * onDataAvailable. The adapter calls populateView once per row, using view ids cached in init.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.api.LLApiUserLoveListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataLove;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

public class LLFragmentLoveList extends LLPagedListFragment<LLDataLove> 
implements LLDataAdapter.PopulateInterface<LLDataLove>, 
            LLApiUserLoveListRequest.LLApiUserLoveListRequestCallback
{
  private LLDataUserProfile             mProfile;
  
  /**
   * Looked up once in init so that populateView does no name lookups per row; populateView relies
   * on init having set them.
   */
  private int                           mViewIdWho;
  private int                           mViewIdWhat;
  private int                           mViewIdWhen;
  private int                           mViewIdContent;
  
  public LLFragmentLoveList()
  {
  }

  @Override
  protected String getLayoutName()
  {
    return "fragment_love_list";
  }

  @Override
  protected void init( View view )
  {
    mActivity.setToolbarButton( null, 0 );
    // The title is built from the profile's display name, so a display name X gives "X's Loves".
    mActivity.setTitle( mProfile.displayName + "'s Loves" );
    
    mViewIdWho = getViewId( "item_love_who" );
    mViewIdWhat = getViewId( "item_love_what" );
    mViewIdWhen = getViewId( "item_love_when" );
    mViewIdContent = getViewId( "text_content" );
  }

  /**
   * Suppresses the lint check that asks for a sparse array instead of an Integer-keyed map.
   */
  @SuppressLint( "UseSparseArrays" )
  @Override
  protected LLDataAdapter<LLDataLove> createDataAdapter()
  {
    // Maps a view id inside each row to the handler for taps on that view. Only the row container
    // is registered, so tapping the container opens the love's listing.
    HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataLove>> clickAdapters = 
        new HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataLove>>();
    
    clickAdapters.put( getViewId( "item_container" ), mOnItemClick );
        
    return new LLDataAdapter<LLDataLove>( mActivity, 
                                          getLayoutId( "item_love_list" ),
                                          this,
                                          clickAdapters );
  }

//////////////////////////////////////////////////////////////////////////////////////////
////  Event Handlers
//////////////////////////////////////////////////////////////////////////////////////////  
  
  @Override
  public void populateView( View itemView, LLDataLove data )
  {
    TextView who = (TextView)itemView.findViewById( mViewIdWho );
    // The text ends with " loved " so it reads on into the listing name shown in the next view.
    who.setText( data.authorName + " loved " );
    
    TextView what = (TextView)itemView.findViewById( mViewIdWhat );
    what.setText( data.getListingName() );
    
    TextView when = (TextView)itemView.findViewById( mViewIdWhen );
    when.setText( data.formattedDate );
    
    TextView contentView = (TextView)itemView.findViewById( mViewIdContent );
    contentView.setText( data.description );
  }
  
  LLDataAdapter.ClickListenerInterface<LLDataLove> mOnItemClick = 
      new LLDataAdapter.ClickListenerInterface<LLDataLove>()
  {
    @Override
    public void onClick( LLDataLove data )
    {
      LLFragmentListingDetail f = 
          (LLFragmentListingDetail)mActivity.navigateToScreen( LLMainActivity.Screen.LISTING_DETAIL );
      // Opens the detail screen for the listing that the tapped love belongs to.
      f.setData( data.listing );
    }
  };
  
  @Override
  protected LLApiPagedListRequest createApiRequest()
  {
    // Requests loves for the profile's id, and this fragment receives the results through
    // onLoveList.
    return new LLApiUserLoveListRequest( mActivity, this, mProfile.id );
  }
  
  @Override
  public void onLoveList( LLDataLove[] data )
  {
    onDataAvailable( data );
  }
  
//////////////////////////////////////////////////////////////////////////////////////////
////  Internal Methods
//////////////////////////////////////////////////////////////////////////////////////////  
  
  public void setUserProfile( LLDataUserProfile profile )
  {
    mProfile = profile;
  }
}
