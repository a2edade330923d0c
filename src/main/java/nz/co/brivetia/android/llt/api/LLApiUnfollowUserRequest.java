/*
 * Sends an HTTP DELETE to the user's follow endpoint to unfollow that user. When a JSON object
 * comes back, it reports success through the callback without reading the response body.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;

import com.seltavia.android.net.ApiRequest;

import nz.co.brivetia.android.llt.LLUtil;

import org.json.JSONObject;

public class LLApiUnfollowUserRequest extends LLApiPagedListRequest {
	
	/**
	 * Unfollows the user with the specified ID.
	 */
	public LLApiUnfollowUserRequest(Context context, LLApiUnfollowUserRequestCallback callback, long userId) {
		super(context, callback);
		mCallback = callback;
		mUserId = userId;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	@SuppressWarnings("unused")
	private static final String TAG = LLApiUnfollowUserRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/users/{user_id}/follow.json";
	
	// User ID
	private long mUserId;
	
	// Callback
	private LLApiUnfollowUserRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		// Insert user_id into URL
		url = url.replace("{user_id}", String.valueOf(mUserId));
		
		// No body parameters are sent, and the target user comes only from the {user_id}
		// placeholder. For example, user 42 gives a path ending "/users/42/follow.json".
		doHttpDelete(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		// The response content is ignored. The returned Runnable is the only route by which this
		// class reaches onUnfollowUserSuccess.
		return new Runnable() {
			public void run() {
				mCallback.onUnfollowUserSuccess();
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiUnfollowUserRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onUnfollowUserSuccess();
	}
}
