/*
 * Fetches one user's loves with a GET on the user's loves endpoint. Each element of the response's
 * "results" array becomes an LLDataLove, and the finished array is handed to the callback through
 * a Runnable.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataLove;

import org.json.JSONArray;
import org.json.JSONObject;

public class LLApiUserLoveListRequest extends LLApiPagedListRequest {
	
	/**
	 * Returns the loves of the user with the specified ID.
	 */
	public LLApiUserLoveListRequest(Context context, LLApiUserLoveListRequestCallback callback, long userId) {
		super(context, callback);
		mCallback = callback;
		mUserId = userId;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiUserLoveListRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/users/{user_id}/loves.json";
	
	// User ID
	private long mUserId;
	
	// Callback
	private LLApiUserLoveListRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		// Insert user_id into URL
		url = url.replace("{user_id}", String.valueOf(mUserId));
		
		// The user id is substituted after the full URL is built, so the placeholder must come
		// through LLUtil.getApiUrlForEndpoint unchanged.
		doHttpGet(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		ArrayList<LLDataLove> array = new ArrayList<LLDataLove>();
		
		// A missing "results" key, or any element that LLDataLove rejects, throws here. No
		// Runnable is then returned, so onLoveList is not called for this response. An empty array
		// yields a zero-length result.
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			array.add(new LLDataLove(resultsArray.getJSONObject(i)));
		}
		
		// Copied into a final array so the Runnable can capture it.
		final LLDataLove[] loves = array.toArray(new LLDataLove[array.size()]);
		return new Runnable() {
			public void run() {
				mCallback.onLoveList(loves);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiUserLoveListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onLoveList(LLDataLove[] array);
	}
}
