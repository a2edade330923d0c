/*
 * Shows one user's profile, fetching it when onResume finds no cached profile. setUserId selects
 * the user and drops a cached profile that belongs to someone else; an id of 0 or less stands for
 * the local user. The fetched profile arrives in onUserProfile, and the follow and unfollow
 * callbacks also update mProfile; each of these calls initView. initView fills the text and
 * avatar, wires the three stat buttons to the list screens, and sets the toolbar button to Edit on
 * the local user's own profile or to Follow/Unfollow otherwise.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiFollowUserRequest;
import nz.co.brivetia.android.llt.api.LLApiUnfollowUserRequest;
import nz.co.brivetia.android.llt.api.LLApiUserProfileRequest;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

public class LLFragmentUserProfile extends LLBaseFragment
	implements LLApiUserProfileRequest.LLApiUserProfileRequestCallback,
		LLApiFollowUserRequest.LLApiFollowUserRequestCallback,
		LLApiUnfollowUserRequest.LLApiUnfollowUserRequestCallback {
	
	/**
	 * 0 or less means "not set"; onResume then replaces it with the local user's id.
	 */
	private long mUserId;
	private LLDataUserProfile mProfile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	mActivity.enableMenu();
    	mActivity.setTitle("Profile");
		// The toolbar button is cleared here and set again by initView once the profile is known.
		mActivity.setToolbarButton(null, 0);
		
		return inflater.inflate(getLayoutId("fragment_user_profile"), container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// if we don't have the data, we need to fetch it
		if (mProfile == null) {
			
			if (mUserId <= 0) {
				// viewing our own profile: grab our user id
				mUserId = LLLocalSettingsManager.sharedManager().getLocalUserId(); 
			}
			
			// fetch user profile data, e.g. from API
			LLApiUserProfileRequest req =
					new LLApiUserProfileRequest(mActivity, this);
			// The response comes back through onUserProfile, which stores it and builds the view.
			req.startRequestForUserId(mUserId);
			
		} else {
			// load from data
			initView(getView());
		}
	
	}
	
	// initialise view from user profile data
	private void initView(View view) {
		// set title to be user name + profile
		// TODO: i18n
		mActivity.setTitle(mProfile.displayName + "'s Profile");
		
		ImageView imgAvatar = (ImageView)view.findViewById(getViewId("image_avatar"));
		View progressView = view.findViewById(getViewId("progress_avatar"));
		// The progress view is passed in so the loader can handle it while the avatar downloads.
		loadImageFromUrl(imgAvatar, progressView, mProfile.avatarImageUrl);
		
		TextView textName = (TextView)view.findViewById(getViewId("text_name"));
		textName.setText(mProfile.displayName);
		
		TextView textLoc = (TextView)view.findViewById(getViewId("text_location"));
		textLoc.setText(mProfile.location);
		
		TextView textDes = (TextView)view.findViewById(getViewId("text_description"));
		textDes.setText(mProfile.description);
		
		TextView textStatFollowers = (TextView)view.findViewById(getViewId("text_followers"));
		// Counts go through String.valueOf because TextView.setText(int) would treat a bare int as
		// a string resource id.
		textStatFollowers.setText(String.valueOf(mProfile.followersCount));
		TextView textStatFollowing = (TextView)view.findViewById(getViewId("text_following"));
		textStatFollowing.setText(String.valueOf(mProfile.followingCount));
		TextView textStatLoves = (TextView)view.findViewById(getViewId("text_loves"));
		textStatLoves.setText(String.valueOf(mProfile.lovesCount));
		
		view.findViewById(getViewId("button_followers")).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Each list screen receives the whole profile, not just the id, because it builds
				// its title and request from it.
				LLFragmentUsersList f = (LLFragmentUsersList)
					mActivity.navigateToScreen(LLMainActivity.Screen.FOLLOWERS_LIST);
				f.setUserProfile(mProfile);
			}
		});
		view.findViewById(getViewId("button_following")).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				LLFragmentUsersList f = (LLFragmentUsersList)
					mActivity.navigateToScreen(LLMainActivity.Screen.FOLLOWING_LIST);
				f.setUserProfile(mProfile);
			}
		});
		view.findViewById(getViewId("button_loves")).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				LLFragmentLoveList f = (LLFragmentLoveList)
					mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_LIST);
				f.setUserProfile(mProfile);
			}
		});
		
		// depending on whether we're viewing our own profile,
		// show follow / unfollow button or edit profile
		if (mProfile.id == LLLocalSettingsManager.sharedManager().getLocalUserId()) {
	    	mActivity.setToolbarButton("Edit", 0);
	    	mActivity.setToolbarButtonAction(new Runnable() {
					@Override public void run() {
						// navigate to form for editing profile 
						LLFragmentEditProfile frag = (LLFragmentEditProfile)
								mActivity.navigateToScreen(LLMainActivity.Screen.EDIT_PROFILE);
						frag.setUserProfile(mProfile);
					}
				});
		} else {
			updateFollowButton();
		}
	}

	@Override
	public void onUserProfile(LLDataUserProfile profile) {
		// Cached so that the next onResume redraws from it without another request.
		mProfile = profile;
		initView(getView());
	}

	public void setUserId(long userId) {
		// TODO: is there faster caching possible than this?
		if (mProfile != null && mProfile.id != userId)
			mProfile = null;
		mUserId = userId;
	}

	@Override
	public void onFollowUserSuccess(LLDataUserProfile profile) {
		// update profile data, update UI as required
		mProfile = profile;
		// The follow response carries a full profile, which replaces the cached one and redraws
		// the view.
		initView(getView());
	}

	@Override
	public void onUnfollowUserSuccess() {
		// The unfollow reply has no profile, so only the flag is changed locally before redrawing.
		mProfile.isFollowing = false;
		initView(getView());
	}
	
	/**
	 * The button actions use mUserId, the id the profile was requested for, and their replies
	 * arrive in onFollowUserSuccess or onUnfollowUserSuccess.
	 */
	private void updateFollowButton() {
		if (mProfile.isFollowing) {
	    	mActivity.setToolbarButton("Unfollow", 0);
	    	mActivity.setToolbarButtonAction(new Runnable() {
					@Override public void run() {
						new LLApiUnfollowUserRequest(mActivity, LLFragmentUserProfile.this, mUserId).startRequest();
					}
				});
		} else {
	    	mActivity.setToolbarButton("Follow", 0);
	    	mActivity.setToolbarButtonAction(new Runnable() {
					@Override public void run() {
						new LLApiFollowUserRequest(mActivity, LLFragmentUserProfile.this, mUserId).startRequest();
					}
				});
		}
	}

}
