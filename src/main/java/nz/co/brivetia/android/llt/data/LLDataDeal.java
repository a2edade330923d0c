/*
 * Builds a deal from its JSON: the id, name, HTML description, the listing's name and love count,
 * and one image URL picked from the "assets" array. A missing image is only logged. A missing
 * "id", "assets" or "listing", or a missing listing name or love count, throws JSONException.
 */
package nz.co.brivetia.android.llt.data;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLDataDeal {
	
	//=======================================
	// Fields and Constants
	//=======================================
	private static final String TAG = LLDataDeal.class.getSimpleName();
	
	public long id;
	public String name;
	public String descriptionHtml;
	public String imageUrl;
	public String listingName;
	public int loveCount;
	
	//=======================================
	// Constructor and Destructor
	//=======================================
	public LLDataDeal(JSONObject json) throws JSONException {
		//
		// Uses the image from the deal
		//
		
		Log.v(TAG, json.toString());
		id = json.getLong("id");
		// optString returns "" for a missing key, so name and description are never null.
		name = json.optString("name");
		descriptionHtml = json.optString("description_html");
		
		// get the deal image URL
		JSONArray assetsJsonArray = json.getJSONArray("assets");
		for (int i = 0; i < assetsJsonArray.length(); i++) {
			JSONObject assetJson = assetsJsonArray.getJSONObject(i);
			// The first image asset with a usable URL wins. When large_url is empty, small_url is
			// used with "/small" swapped for "/large", so ".../small/a.jpg" becomes
			// ".../large/a.jpg".
			if ("image".equals(assetJson.optString("type"))) {
				String url = assetJson.optString("large_url");
				if (url == null || url.length() == 0) {
					url = assetJson.optString("small_url");
					if (url != null && url.length() > 0) {
						url = url.replace("/small", "/large");
					}
				}
				
				if (url != null && url.length() > 0) {
					imageUrl = url;
					break;
				}
			}
		}
		
		// get the listing name & love count
		JSONObject listing = json.getJSONObject("listing");
		listingName = listing.getString("name");
		loveCount = listing.getInt("loves_count");
		
		if (imageUrl == null || imageUrl.length() == 0) {
			Log.e(TAG, "No image for deal id:" + id);
		}
	}
}
