package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLUtil;

import org.json.JSONObject;

/**
 * Exchanges login details (email and password, signup info, or a Facebook or Twitter token) for
 * the app's access token with one POST. It sends no token of its own.
 */
public class LLApiAuthRequest extends ApiRequest {
	
	/**
	 * Logs the user in; the reply comes back through the callback.
	 */
	public LLApiAuthRequest(Context context, LLApiAuthRequestCallback callback) {
		super(context, callback);
		mCallback = callback;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiAuthRequest.class.getSimpleName();
	
	// API endpoints
	private static final String SIGN_IN_ENDPOINT = "/users/sign_in.json";
	private static final String SIGN_UP_ENDPOINT = "/users.json";
	private static final String FACEBOOK_ENDPOINT = "/auth/facebook.json";
	private static final String TWITTER_ENDPOINT = "/auth/twitter.json";
	
	// Endpoint chosen by the start method
	private String mEndpoint;
	
	// Form fields
	private HashMap<String, String> mParams = new HashMap<String, String>();
	
	// Callback
	private LLApiAuthRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(mEndpoint);
		
		doHttpPost(url, mParams);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		// A reply without user_id or access_token throws and ends in onInternalError.
		final long userId = json.getLong("user_id");
		final String token = json.getString("access_token");
		return new Runnable() {
			public void run() {
				mCallback.onLoginSuccessful(userId, token);
			}
		};
	}
	
	@Override
	protected Runnable onHttp400Error(final JSONObject json) throws Exception {
		// A 400 without an "error" code (wrong password, email taken) is left to the default
		// handling, which shows the server's message.
		if (json == null || !json.has("error")) {
			return null;
		}
		// The callback builds its task on the UI thread, since it may report an error itself.
		return new Runnable() {
			public void run() {
				try {
					Runnable task = mCallback.getLoginTask(json);
					if (task != null) {
						task.run();
					}
				} catch (Exception e) {
					Log.e(TAG, "getLoginTask:" + e.getMessage());
					mCallback.onInternalError(e.getMessage());
				}
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiAuthRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onLoginSuccessful(long userId, String token);
		/**
		 * Called on the UI thread with a 400 reply that has an "error" code; the returned task (or
		 * null) is run at once.
		 */
		public Runnable getLoginTask(JSONObject reply) throws Exception;
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	
	/**
	 * Logs in with an email address and password.
	 */
	public void startRequestWithBrivetia(String email, String password) {
		mEndpoint = SIGN_IN_ENDPOINT;
		mParams.put("email", email);
		mParams.put("password", password);
		
		start();
	}
	
	/**
	 * Creates a new user and logs in as that user.
	 */
	public void startRequestWithSignupInfo(String email, String firstName, String lastName, String password) {
		mEndpoint = SIGN_UP_ENDPOINT;
		mParams.put("user[email]", email);
		mParams.put("user[first_name]", firstName);
		mParams.put("user[last_name]", lastName);
		mParams.put("user[password]", password);
		
		start();
	}
	
	/**
	 * Logs in with a Facebook access token.
	 */
	public void startRequestWithFacebookToken(String token) {
		mEndpoint = FACEBOOK_ENDPOINT;
		mParams.put("access_token", token);
		
		start();
	}
	
	/**
	 * Logs in with a Twitter access token and secret.
	 */
	public void startRequestWithTwitterToken(String token, String secret) {
		startRequestWithTwitterToken(token, secret, null);
	}
	
	/**
	 * Logs in with a Twitter access token and secret, adding an email address when the server
	 * asked for one (null sends none).
	 */
	public void startRequestWithTwitterToken(String token, String secret, String email) {
		mEndpoint = TWITTER_ENDPOINT;
		mParams.put("token", token);
		mParams.put("secret", secret);
		if (email != null) {
			mParams.put("email", email);
		}
		
		start();
	}
}
