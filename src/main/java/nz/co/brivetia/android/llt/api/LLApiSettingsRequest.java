package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataSettings;

import org.json.JSONObject;

/**
 * Fetches the app settings (the search and store filters) with GET.
 */
public class LLApiSettingsRequest extends LLApiAuthHeaderRequest {
	
	/**
	 * Returns the app settings.
	 */
	public LLApiSettingsRequest(Context context, LLApiSettingsRequestCallback callback) {
		super(context, callback);
		mCallback = callback;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiSettingsRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/settings.json";
	
	// Callback
	private LLApiSettingsRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		doHttpGet(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		// The whole reply object is the settings.
		final LLDataSettings settings = new LLDataSettings(json);
		return new Runnable() {
			public void run() {
				mCallback.onSettings(settings);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiSettingsRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onSettings(LLDataSettings settings);
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	public void startRequest() {
		start();
	}
}
