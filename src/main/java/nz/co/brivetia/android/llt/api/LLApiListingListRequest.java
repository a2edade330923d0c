/*
 * Sends a GET to the listings URL with the caller's search map as query parameters, and the paged
 * base's adjustGetParams adds the page number and, when one is set, the latitude and longitude.
 * Each entry of "results" becomes an LLDataListing, and the whole list is passed on through
 * onListingsList.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;
import java.util.Map;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataListing;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of listings with GET, filtered by the given search parameters.
 */
public class LLApiListingListRequest extends LLApiPagedListRequest {
	
	/**
	 * Returns the listings matching the specified parameters (q, sort, category_id, ...).
	 */
	public LLApiListingListRequest(Context context, LLApiListingListRequestCallback callback, Map<String, String> params) {
		super(context, callback);
		mCallback = callback;
		// Only the reference is stored, so any edit the caller makes to the map before doRequest
		// runs shows up in the query.
		mParams = params;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiListingListRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/listings.json";
	
	// Search parameters
	private Map<String, String> mParams;
	
	// Callback
	private LLApiListingListRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT);
		
		doHttpGet(url, mParams);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		ArrayList<LLDataListing> array = new ArrayList<LLDataListing>();
		
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			array.add(new LLDataListing(resultsArray.getJSONObject(i)));
		}
		
		// The target array is sized to the list, so toArray fills it directly. With no results the
		// callback gets an empty array, never null; two entries give an array of length 2.
		final LLDataListing[] listings = array.toArray(new LLDataListing[array.size()]);
		// The callback is not called here. The returned Runnable waits for whoever runs it, and
		// listings is final so the inner class can capture it.
		return new Runnable() {
			public void run() {
				mCallback.onListingsList(listings);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiListingListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onListingsList(LLDataListing[] listings);
	}
}
