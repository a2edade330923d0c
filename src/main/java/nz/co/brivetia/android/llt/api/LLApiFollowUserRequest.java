package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

import org.json.JSONObject;

/**
 * Sends POST to the user's follow resource. The reply is the followed user's profile.
 */
public class LLApiFollowUserRequest extends LLApiPagedListRequest {
	
	/**
	 * Follows the user with the specified ID.
	 */
	public LLApiFollowUserRequest(Context context, LLApiFollowUserRequestCallback callback, long userId) {
		super(context, callback);
		mCallback = callback;
		mUserId = userId;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiFollowUserRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/users/{user_id}/follow.json";
	
	// User ID
	private long mUserId;
	
	// Callback
	private LLApiFollowUserRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		// Insert user_id into URL
		url = url.replace("{user_id}", String.valueOf(mUserId));
		
		// No form fields are sent; the user ID in the path is the only input.
		doHttpPost(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		final LLDataUserProfile profile = new LLDataUserProfile(json);
		return new Runnable() {
			public void run() {
				mCallback.onFollowUserSuccess(profile);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiFollowUserRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onFollowUserSuccess(LLDataUserProfile profile);
	}
}
