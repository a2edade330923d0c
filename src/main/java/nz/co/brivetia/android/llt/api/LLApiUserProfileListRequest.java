/*
 * Loads either the followers of a given user or the accounts that user follows, depending on which
 * setter was called. A GET returns a JSON "results" array, which is parsed into LLDataUserProfile
 * objects and delivered to the callback. The type must be chosen before the request runs, because
 * doRequest reads it to pick the endpoint.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class LLApiUserProfileListRequest extends LLApiPagedListRequest {
	
	/**
	 * Performs API request to get followers/following for the user with the specified ID.
	 */
	public LLApiUserProfileListRequest(Context context, LLApiUserProfileListRequestCallback callback, long userId) {
		super(context, callback);
		mCallback = callback;
		mUserId = userId;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiUserProfileListRequest.class.getSimpleName();
	
	// API endpoints
	private static final String FOLLOWING_ENDPOINT = "/users/{user_id}/following.json";
	private static final String FOLLOWERS_ENDPOINT = "/users/{user_id}/followers.json";
	
	// User ID
	private long mUserId;
	
	// Request type
	private enum Type {FOLLOWERS, FOLLOWING};
	/**
	 * Stays null until one of the setters runs.
	 */
	private Type mType;
	
	// Callback
	private LLApiUserProfileListRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url;
		
		// Only FOLLOWERS selects the followers endpoint. A null type, as when neither setter was
		// called, falls through to the following endpoint.
		if (mType == Type.FOLLOWERS) {
			url = LLUtil.getApiUrlForEndpoint(FOLLOWERS_ENDPOINT);
		} else {
			url = LLUtil.getApiUrlForEndpoint(FOLLOWING_ENDPOINT);
		}
		
		// Insert user_id into URL
		url = url.replace("{user_id}", String.valueOf(mUserId));
		
		// The id replaces {user_id} after the base URL is built. For example, user 7 requesting
		// followers gives a URL ending "/users/7/followers.json".
		doHttpGet(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		ArrayList<LLDataUserProfile> arrayProfiles = new ArrayList<LLDataUserProfile>();
		
		// Parsing runs before the Runnable is made, so a missing "results" key or a bad entry
		// throws and the callback is not invoked. An empty array delivers a zero-length array.
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			arrayProfiles.add(new LLDataUserProfile(resultsArray.getJSONObject(i)));
		}
		
		final LLDataUserProfile[] profiles = arrayProfiles.toArray(new LLDataUserProfile[arrayProfiles.size()]);
		return new Runnable() {
			public void run() {
				mCallback.onUserProfileList(profiles);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiUserProfileListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onUserProfileList(LLDataUserProfile[] profiles);
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	public void setIsFollowersRequest() {
		mType = Type.FOLLOWERS;
	}
	
	/**
	 * Both setters overwrite the same field, so whichever runs last decides the endpoint.
	 */
	public void setIsFollowingRequest() {
		mType = Type.FOLLOWING;
	}
}
