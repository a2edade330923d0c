package nz.co.brivetia.android.llt.api;

import android.content.Context;
import android.util.Log;

import com.seltavia.android.net.ApiRequest;

import java.util.HashMap;

import nz.co.brivetia.android.llt.LLUtil;

import org.json.JSONObject;

/**
 * Posts a new love for a listing as one multipart POST: the text, and the picture when there is
 * one.
 */
public class LLApiSubmitLoveRequest extends LLApiAuthHeaderRequest {
	
	/**
	 * Submits a love; the listing is given when starting.
	 */
	public LLApiSubmitLoveRequest(Context context, LLApiSubmitLoveRequestCallback callback) {
		super(context, callback);
		mCallback = callback;
	}
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Log Tag
	private static final String TAG = LLApiSubmitLoveRequest.class.getSimpleName();
	
	// API endpoint
	private static final String ENDPOINT = "/listings/{listing_id}/loves.json";
	
	// Listing ID
	private long mListingId;
	
	// Love text
	private String mText;
	
	// Image file (or null)
	private String mImageFile;
	
	// Callback
	private LLApiSubmitLoveRequestCallback mCallback;
	
	//=======================================
	// Implemented Methods
	//=======================================
	@Override
	protected void doRequest() throws Exception {
		// Get URL with listing_id inserted
		String url = LLUtil.getApiUrlForEndpoint(ENDPOINT.replace("{listing_id}", String.valueOf(mListingId)));
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("love[description]", mText);
		
		HashMap<String, String> files = new HashMap<String, String>();
		if (mImageFile != null) {
			files.put("love[image]", mImageFile);
		}
		
		doMultipartHttpPost(url, params, files, null);
	}
	
	@Override
	protected Runnable onJsonObjectResponse(JSONObject json) throws Exception {
		Log.d(TAG, "onJsonObjectResponse:" + json);
		return new Runnable() {
			public void run() {
				mCallback.onLoveSubmitted();
			}
		};
	}
	
	//=======================================
	// Interface
	//=======================================
	public interface LLApiSubmitLoveRequestCallback extends ApiRequest.ApiRequestCallback {
		public void onLoveSubmitted();
	}
	
	//=======================================
	// Internal Methods
	//=======================================
	
	/**
	 * Sends the love.
	 * 
	 * @param text
	 *            The love text.
	 * @param imageFile
	 *            Path of the picture to attach (or null).
	 * @param listingId
	 *            The listing the love is for.
	 */
	public void startRequestWithTextAndImageFileForListing(String text, String imageFile, long listingId) {
		mText = text;
		mImageFile = imageFile;
		mListingId = listingId;
		
		start();
	}
}
