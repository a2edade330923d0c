package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataLove;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of a listing's loves with GET and hands them to the callback as an array.
 */
public class LLApiListingLoveListRequest extends LLApiPagedListRequest {
	
	/**
	 * Returns the loves of the listing with the specified ID.
	 */
	public LLApiListingLoveListRequest(Context context, LLApiListingLoveListRequestCallback callback, long listingId) {
		super(context, callback);
		mCallback = callback;
		mListingId = listingId;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiListingLoveListRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/listings/{listing_id}/loves.json";
	
	// Listing ID
	private long mListingId;
	
	// Callback
	private LLApiListingLoveListRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		// Insert listing_id into URL
		url = url.replace("{listing_id}", String.valueOf(mListingId));
		
		doHttpGet(url, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		ArrayList<LLDataLove> array = new ArrayList<LLDataLove>();
		
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			array.add(new LLDataLove(resultsArray.getJSONObject(i)));
		}
		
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
	public interface LLApiListingLoveListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onLoveList(LLDataLove[] array);
	}
}
