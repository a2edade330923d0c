/*
 * Fetches one user's profile with a GET on the user's JSON endpoint. The whole JSON response is
 * wrapped in an LLDataUserProfile and passed to the callback through a Runnable. The user id is
 * supplied when the request is started, not at construction.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

import org.json.JSONObject;

public class LLApiUserProfileRequest extends LLApiAuthHeaderRequest {
	
	/**
	 * Returns the user profile information
	 */
	public LLApiUserProfileRequest(Context context, LLApiUserProfileRequestCallback callback) {
		super(context, callback);
		mCallback = callback;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiUserProfileRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/users/{user_id}.json";
	
	// User ID
	private long mUserId;
	
	// Callback
	private LLApiUserProfileRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL with user_id inserted
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT.replace("{user_id}", String.valueOf(mUserId)));
		
		// Here the id goes into the endpoint before the base URL is added. For example, user 15
		// yields "/users/15.json" before LLUtil prefixes it.
		doHttpGet(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		// The response object itself is the profile rather than a "results" array. A parse failure
		// here means onUserProfile is not called.
		final LLDataUserProfile user = new LLDataUserProfile(json);
		return new Runnable() {
			public void run() {
				mCallback.onUserProfile(user);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiUserProfileRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onUserProfile(LLDataUserProfile user);
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	public void startRequestForUserId(long userId) {
		// The id must be stored before start() so that doRequest builds the URL for it. Until this
		// runs, the field holds 0.
		mUserId = userId;
		
		start();
	}
}
