/*
 * Builds the deals URL and sends a GET with no parameters of its own; the paged base's
 * adjustGetParams adds the page number and, when one is set, the location. The reply's "results"
 * array is turned into LLDataDeal objects and handed on through a Runnable that calls onDealsList.
 */
package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataDeal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of deals with GET and hands them to the callback as an array.
 */
public class LLApiDealListRequest extends LLApiPagedListRequest {
	
	/**
	 * Returns the current deals.
	 */
	public LLApiDealListRequest(Context context, LLApiDealListRequestCallback callback) {
		super(context, callback);
		// The callback is kept here with its own type, because the base only receives it as a
		// plain ApiRequestCallback, and onDealsList cannot be called through that type.
		mCallback = callback;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiDealListRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/deals.json";
	
	// Callback
	private LLApiDealListRequestCallback mCallback;
	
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
		ArrayList<LLDataDeal> array = new ArrayList<LLDataDeal>();
		
		// getJSONArray throws JSONException if "results" is missing or is not an array, so such a
		// reply ends in that exception rather than an empty list. getJSONObject throws in the same
		// way for any element that is not an object.
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			array.add(new LLDataDeal(resultsArray.getJSONObject(i)));
		}
		
		final LLDataDeal[] deals = array.toArray(new LLDataDeal[array.size()]);
		return new Runnable() {
			public void run() {
				mCallback.onDealsList(deals);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiDealListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onDealsList(LLDataDeal[] deals);
	}
}
