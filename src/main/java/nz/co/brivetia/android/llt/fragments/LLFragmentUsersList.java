/*
 * Lists the followers or followings of one profile as a paged list. init and createApiRequest both
 * read mProfile, so setUserProfile has to be called before the list is built, and setIsFollowers
 * picks which list is requested and which title is shown. Each row shows a name, an avatar and a
 * Follow/Unfollow button; tapping the row opens that user's profile. The button sends a follow or
 * unfollow request whose success handler flips the row's flag and redraws the list; the other
 * callback methods do nothing, so a failed request leaves the row as it was.
 */
package nz.co.brivetia.android.llt.fragments;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiFollowUserRequest;
import nz.co.brivetia.android.llt.api.LLApiPagedListRequest;
import nz.co.brivetia.android.llt.api.LLApiUnfollowUserRequest;
import nz.co.brivetia.android.llt.api.LLApiUserProfileListRequest;
import nz.co.brivetia.android.llt.data.LLDataAdapter;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

public class LLFragmentUsersList extends LLPagedListFragment<LLDataUserProfile> implements
		LLDataAdapter.PopulateInterface<LLDataUserProfile>,
		LLApiUserProfileListRequest.LLApiUserProfileListRequestCallback {
	
	private int mViewIdAvatarImage;
	private int mViewIdName;
	private int mViewButtonAction;
	
	private LLDataUserProfile mProfile;
	/**
	 * True requests followers, false requests followings; it stays false unless setIsFollowers is
	 * called.
	 */
	private boolean mIsFollowers;
	
    @Override protected void init(View view) {
    	mActivity.setToolbarButton(null, 0);

    	// TODO: pluralisation strings?
    	if (mIsFollowers) {
        	// e.g. a displayName of "Sam" gives "Sam's Followers", or "Sam Following" for the
        	// other list.
        	mActivity.setTitle(mProfile.displayName + "'s Followers");
    	} else {
        	mActivity.setTitle(mProfile.displayName + " Following");
    	}
		
		mViewIdAvatarImage = getViewId("image_avatar");
		mViewIdName = getViewId("text_name");
		mViewButtonAction = getViewId("button_action");
    }
	
	@SuppressLint("UseSparseArrays")
	@Override protected LLDataAdapter<LLDataUserProfile> createDataAdapter() {
		
		HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataUserProfile>> clickAdapters =
    			new HashMap<Integer, LLDataAdapter.ClickListenerInterface<LLDataUserProfile>>();
    	// Two click targets per row: the whole item opens the profile, the button toggles
    	// following.
    	clickAdapters.put(getViewId("item_container"), mOnItemClick);
    	clickAdapters.put(getViewId("button_action"), mOnButtonClick);
		
		return new LLDataAdapter<LLDataUserProfile>(mActivity,
				getLayoutId("item_users_list"), this, clickAdapters);
	}

	@Override
	protected String getLayoutName() {
		return "fragment_users_list";
	}
	
	@Override
	public void populateView(View itemView, LLDataUserProfile data) {
		TextView textView = (TextView)itemView.findViewById(mViewIdName);
		textView.setText(data.displayName);

		ImageView imgAvatar = (ImageView)itemView.findViewById(mViewIdAvatarImage);
		// No progress view is passed, since the row layout has none.
		loadImageFromUrl(imgAvatar, null, data.avatarImageUrl);
		
		TextView btnView = (TextView)itemView.findViewById(mViewButtonAction);
		// The label shows the action a tap will take: a followed user shows "Unfollow".
		if (data.isFollowing) {
			btnView.setText("Unfollow");
		} else {
			btnView.setText("Follow");
		}
		
	}

	LLDataAdapter.ClickListenerInterface<LLDataUserProfile> mOnItemClick =
			new LLDataAdapter.ClickListenerInterface<LLDataUserProfile>() {
		@Override public void onClick(LLDataUserProfile data) {
				// load profile screen in read-only mode
				LLFragmentUserProfile f = (LLFragmentUserProfile)
						mActivity.navigateToScreen(LLMainActivity.Screen.USER_PROFILE);
				// Opens the profile screen for this user; setUserId decides whether a cached
				// profile can be reused.
				f.setUserId(data.id);
		}
	};
	
	LLDataAdapter.ClickListenerInterface<LLDataUserProfile> mOnButtonClick =
			new LLDataAdapter.ClickListenerInterface<LLDataUserProfile>() {
		@Override
		public void onClick(final LLDataUserProfile data) {
			// The button on the local user's own row does nothing.
			if (data.id == LLLocalSettingsManager.sharedManager().getLocalUserId())
				return;
			if (data.isFollowing) {
				new LLApiUnfollowUserRequest(mActivity, new LLApiUnfollowUserRequest.LLApiUnfollowUserRequestCallback() {
					@Override public boolean canHandleCallbacks() { return true; }
					@Override public void onUnfollowUserSuccess() {
						// Only the row's data object is changed; the list is not refetched.
						data.isFollowing = false;
						// Invalidating makes the adapter rebuild the rows so populateView shows
						// the new label.
						mDataAdapter.notifyDataSetInvalidated();
					}
					@Override public void onApiError(String errorMessage) {}
					@Override public void onServerError(String responsePayload) {}
					@Override public void onInternalError(String errorMessage) {}
					@Override public void onNetworkError() {}
					@Override public void onNetworkNotAvailable() {}
					@Override public void onRequestStarted() {}
					@Override public void onRequestEnded() {}
				}, data.id).startRequest();
			} else {
				new LLApiFollowUserRequest(mActivity, new LLApiFollowUserRequest.LLApiFollowUserRequestCallback() {
					@Override public boolean canHandleCallbacks() { return true; }
					@Override public void onFollowUserSuccess(LLDataUserProfile profile) {
						// The returned profile is not used; only the row's flag is flipped before
						// redrawing.
						data.isFollowing = true;
						mDataAdapter.notifyDataSetInvalidated();
					}
					@Override public void onApiError(String errorMessage) {}
					@Override public void onServerError(String responsePayload) {}
					@Override public void onInternalError(String errorMessage) {}
					@Override public void onNetworkError() {}
					@Override public void onNetworkNotAvailable() {}
					@Override public void onRequestStarted() {}
					@Override public void onRequestEnded() {}
				}, data.id).startRequest();
			}
		}
	};

	@Override
	protected LLApiPagedListRequest createApiRequest() {
		// The list is requested for the stored profile's id, with the flag choosing followers or
		// followings.
		LLApiUserProfileListRequest req = 
				new LLApiUserProfileListRequest(mActivity, this, mProfile.id);
		if (mIsFollowers)
			req.setIsFollowersRequest();
		else
			req.setIsFollowingRequest();
		return req;
	}

	@Override
	public void onUserProfileList(LLDataUserProfile[] profiles) {
		// Pages of profiles go to the base class, which feeds them to the data adapter.
		onDataAvailable(profiles);
	}

	public void setUserProfile(LLDataUserProfile profile) {
		mProfile = profile;
	}

	public void setIsFollowers(boolean value) {
		mIsFollowers = value;
	}

}
