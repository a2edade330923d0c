package nz.co.brivetia.android.llt.data;

import android.text.Html;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LLDataLove {
	
	//=======================================
	// Fields and Constants
	//=======================================
	
	// Post title
	public String title;
	
	// Description
	public String description;
	
	// Post date
	public Date postDate;
	public String formattedDate;
	
	// Listing info
	public LLDataListing listing;
	
	// Author info
	public String authorName;
	public String authorAvatarUrl;
	// Love ID
	public String id;
	// Author user ID
	public long authorUserId;
	
	//=======================================
	// Constructor and Destructor
	//=======================================
	public LLDataLove(JSONObject json) throws JSONException {
		// id, name, published_at and the author's id, display_name and avatar_url are required and
		// throw JSONException when missing. listing is optional.
		id = json.getString("id");
		
		// get title
		title = json.getString("name");
		
		// get description
		description = Html.fromHtml(json.optString("description_html")).toString().trim();
		
		// get the post date
		postDate = com.seltavia.android.util.Date.parseDate(json.getString("published_at"));
		
		// Computed once here and not updated afterwards.
		formattedDate = com.seltavia.android.util.Date.convertDateToPastString(postDate);
		
		// Get the author info object
		JSONObject authorJson = json.getJSONObject("author");
		authorUserId = authorJson.getLong("id");
		authorName = authorJson.getString("display_name");
		authorAvatarUrl = authorJson.getString("avatar_url");
		
		// get the listing info
		JSONObject listingJson = json.optJSONObject("listing");
		if (listingJson != null) {
			listing = new LLDataListing(listingJson);
		}
	}
	
	//=======================================
	// Interface
	//=======================================
	public String getListingName() {
		// Null when the love came without a listing.
		return (listing == null ? null : listing.getListingName());
	}
}
