package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLUtil;

import org.json.JSONObject;

/**
 * Collects form fields in mParams and sends them as one PUT to the user's resource. The PUT
 * becomes multipart only when an avatar file is set.
 */
public class LLApiUpdateProfileRequest extends LLApiAuthHeaderRequest {
	
	/**
	 * Updates the profile of the user with the specified ID.
	 */
	public LLApiUpdateProfileRequest(Context context, LLApiUpdateProfileRequestCallback callback, long userId) {
		super(context, callback);
		mCallback = callback;
		mUserId = userId;
		// Every setter and start method adds to this one map, so values set earlier are sent along
		// too.
		mParams = new HashMap<String, String>();
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiUpdateProfileRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/users/{user_id}.json";
	
	// User ID
	private long mUserId;
	
	// Fields to update
	private HashMap<String, String> mParams;
	
	// Image file (if not null, we need to update the avatar)
	private String mAvatarImageFile;
	
	// Callback
	private LLApiUpdateProfileRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT.replace("{user_id}", String.valueOf(mUserId)));
		
		HashMap<String, String> files = new HashMap<String, String>();
		if (mAvatarImageFile != null) {
			// Nested-attributes form field name used for the avatar upload; the value is the file
			// path.
			files.put("user[assets_attributes][0][image]", mAvatarImageFile);
		}
		
		// Without an avatar, the fields go as a plain PUT with no files part.
		if (mAvatarImageFile != null) {
			doMultipartHttpPut(url, mParams, files, null);
		} else {
			doHttpPut(url, mParams);
		}
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		return new Runnable() {
			public void run() {
				mCallback.onProfileUpdated();
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiUpdateProfileRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onProfileUpdated();
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	
	public void setAvatarImageFile(String imageFile) {
		// Call before a start method, since doRequest reads this field when it runs.
		mAvatarImageFile = imageFile;
	}
	
	/**
	 * Sets the value of the specified option.
	 * 
	 * @param key
	 *            The option key.
	 * @param value
	 *            The option value.
	 */
	public void setOption(String key, boolean value) {
		// Booleans are sent as "1" or "0", e.g. setOption("k", true) adds user[k]=1.
		mParams.put("user[" + key + "]", value ? "1" : "0");
	}
	
	/**
	 * Sends the request to update the user profile.
	 * 
	 * @param email
	 *            New email.
	 * @param firstName
	 *            New first name.
	 * @param lastName
	 *            New last name.
	 * @param password
	 *            New password (or null).
	 */
	public void startRequestWithProfileInfo(String email, String firstName, String lastName, String password) {
		mParams.put("user[first_name]", firstName);
		mParams.put("user[last_name]", lastName);
		mParams.put("user[email]", email);
		
		// A null or empty password is left out, so only a non-empty one is sent.
		if (password != null && password.length() > 0) {
			mParams.put("user[password]", password);
		}
		
		start();
	}
	
	/**
	 * Sends the request to update the notifications settings.
	 * 
	 * @param build
	 *            Android build info.
	 * @param regId
	 *            Registration ID for push notifications.
	 */
	public void startRequestWithNotificationInfo(String build, String regId) {
		mParams.put("user[android_build]", build);
		mParams.put("user[android_registration_id]", regId);
		
		start();
	}
	
	/**
	 * Sends the request with the current data.
	 */
	public void startRequest() {
		start();
	}
}
