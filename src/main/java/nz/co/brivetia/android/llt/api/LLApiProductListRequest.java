package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.ArrayList;
import java.util.Map;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.data.LLDataProduct;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of store products with GET, filtered by the given parameters. Products that
 * are not valid (no usable variant) are left out.
 */
public class LLApiProductListRequest extends LLApiPagedListRequest {
	
	/**
	 * Returns the products matching the specified filter parameters.
	 */
	public LLApiProductListRequest(Context context, LLApiProductListRequestCallback callback, Map<String, String> params) {
		super(context, callback);
		mCallback = callback;
		mParams = params;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiProductListRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/products.json";
	
	// Filter parameters
	private Map<String, String> mParams;
	
	// Callback
	private LLApiProductListRequestCallback mCallback;
	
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
		ArrayList<LLDataProduct> array = new ArrayList<LLDataProduct>();
		
		JSONArray resultsArray = json.getJSONArray("results");
		for (int i = 0; i < resultsArray.length(); i++) {
			LLDataProduct product = new LLDataProduct(resultsArray.getJSONObject(i));
			if (product.isValid()) {
				array.add(product);
			}
		}
		
		final LLDataProduct[] products = array.toArray(new LLDataProduct[array.size()]);
		return new Runnable() {
			public void run() {
				mCallback.onProductsList(products);
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiProductListRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onProductsList(LLDataProduct[] products);
	}
}
