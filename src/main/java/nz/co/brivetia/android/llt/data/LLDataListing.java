/*
 * Holds one listing parsed from JSON, with optional fields left null or zero when absent. Opening
 * times are turned into display strings by the nested OpeningTimes class. Recent loves are cached
 * in a list that callers can extend through addLoves, with paging tracked in mCurrentLovePage and
 * mCanLoadMore. The constructor throws on a missing "id" or on a recent-love entry that LLDataLove
 * cannot parse; the other blocks are optional.
 */
package nz.co.brivetia.android.llt.data;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLDataListing {

	//=======================================
	// Fields and Constants
	//=======================================
	private static final String TAG = LLDataListing.class.getSimpleName();

	private long mListingId;
	private String mListingName;

	private int mLoveCount;
	private int mFollowersCount;
	private String mBusinessDescription;
	private String mProductDescription;
	private String mWebsite;

	private String mImageUrl;
	private LatLng mLocation;
	private float mDistance;
	private String mFormattedAddress;
	private String mPhone;
	private OpeningTimes[] mOpeningTimes;

	private ArrayList<LLDataLove> mCachedLoves;

	/**
	 * Public paging state. The constructor starts it at page 1 and sets mCanLoadMore from the
	 * number of cached loves.
	 */
	public int mCurrentLovePage;
	public boolean mCanLoadMore;

	private String check(String field) {
		// Treats null, empty and the literal text "null" alike, returning null. Anything else
		// comes back trimmed, so "  Cafe " gives "Cafe".
		if (field == null || field.length() == 0 || field.equals("null")) {
			return null;
		}
		return field.trim();
	}

	//=======================================
	// Constructor and Destructor
	//=======================================
	public LLDataListing(JSONObject json) throws JSONException {
		mListingId = json.getLong("id");

		mListingName = json.optString("name", null);

		mLoveCount = json.optInt("loves_count", 0);

		mFollowersCount = json.optInt("followers_count", 0);

		mBusinessDescription = json.optString("business_description", null);

		mProductDescription = json.optString("product_description", null);

		mWebsite = json.optString("url", null);

		JSONObject jsonImage = json.optJSONObject("image");
		if (jsonImage != null) {
			mImageUrl = jsonImage.optString("large_url", null);
		}

		JSONObject jsonLocation = json.optJSONObject("location");
		if (jsonLocation != null) {
			// optDouble yields NaN for a missing key, so a location block without coordinates or
			// distance carries NaN values. With no location block at all, mDistance stays 0.
			mLocation = new LatLng(jsonLocation.optDouble("latitude"), jsonLocation.optDouble("longitude"));
			mDistance = (float) jsonLocation.optDouble("distance");
		}

		JSONObject jsonAddress = json.optJSONObject("address");
		if (jsonAddress != null) {
			mFormattedAddress = jsonAddress.optString("formatted", null);
		}

		JSONObject jsonPhone = json.optJSONObject("phone");
		if (jsonPhone != null) {
			// Area code and number are joined with no separator, so "09" and "1234567" give
			// "091234567". A missing part contributes "".
			mPhone = jsonPhone.optString("phone_area_code", "") + jsonPhone.optString("phone_number", "");
		}
		
		// Any failure inside an entry, such as a missing "open", discards the whole schedule.
		// mOpeningTimes is set to null rather than left as a partial array.
		try {
			JSONArray openingTimesArray = json.optJSONArray("opening_times");
			if (openingTimesArray != null) {
				mOpeningTimes = new OpeningTimes[openingTimesArray.length()];

				for (int i = 0; i < openingTimesArray.length(); i++) {
					JSONObject jsonDay = openingTimesArray.getJSONObject(i);
					int day = jsonDay.getInt("day");

					// "closed" is tested before "late", so an entry flagged as both shows as
					// Closed. A late entry needs only "open".
					if (jsonDay.optBoolean("closed")) {
						mOpeningTimes[i] = new OpeningTimes(jsonDay.getInt("day"));
					} else if (jsonDay.optBoolean("late")) {
						mOpeningTimes[i] = new OpeningTimes(day, jsonDay.getInt("open"));
					} else {
						mOpeningTimes[i] = new OpeningTimes(day, jsonDay.getInt("open"), jsonDay.getInt("close"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mOpeningTimes = null;
		}

		JSONArray loves = json.optJSONArray("recent_loves");
		if (loves != null) {
			mCachedLoves = new ArrayList<LLDataLove>();
			for (int i = 0; i < loves.length(); i++) {
				mCachedLoves.add(new LLDataLove(loves.getJSONObject(i)));
			}
		}

		//
		// The API may send empty or "null" descriptions
		//
		mBusinessDescription = check(mBusinessDescription);
		mProductDescription = check(mProductDescription);

		mCurrentLovePage = 1;
		// Loading more is offered only when at least 3 recent loves arrived, so 2 gives false and
		// 3 gives true. A missing "recent_loves" array also gives false.
		mCanLoadMore = mCachedLoves != null && mCachedLoves.size() >= 3;
	}

	//=======================================
	// Interface
	//=======================================
	public long getListingId() {
		return mListingId;
	}

	public String getListingName() {
		return mListingName;
	}

	public String getListingImageUrl() {
		return mImageUrl;
	}

	public String getFormattedAddress() {
		return mFormattedAddress;
	}

	@SuppressLint("DefaultLocale")
	public String getFormattedDistance() {
		// Formats to one decimal place, so 2.345 gives "Distance < 2.3 km".
		return String.format("Distance < %.01f km", mDistance);
	}

	public int getLoveCount() {
		return mLoveCount;
	}

	public int getAvailableLovesCount() {
		return mCachedLoves == null ? 0 : mCachedLoves.size();
	}

	public LLDataLove getLove(int index) {
		if (mCachedLoves == null || mCachedLoves.size() == 0) {
			return null;
		}
		// An index past the end returns the first love, and an empty or missing cache returns
		// null.
		if (index >= mCachedLoves.size()) {
			return mCachedLoves.get(0);
		}
		return mCachedLoves.get(index);
	}

	public ArrayList<LLDataLove> getLoves() {
		return mCachedLoves;
	}

	public int getFollowersCount() {
		return mFollowersCount;
	}

	public String getBusinessDescription() {
		return mBusinessDescription;
	}

	public String getProductDescription() {
		return mProductDescription;
	}

	public OpeningTimes[] getOpeningTimes() {
		return mOpeningTimes;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public String getShortUrl() {
		// Returns the same value as getWebsite.
		return mWebsite;
	}

	//=======================================
	// Internal Methods
	//=======================================
	public void addLoves(ArrayList<LLDataLove> loves) {
		// Appends in the given order. The cache list is created only when the JSON had
		// "recent_loves", so this relies on that array having been present.
		for (LLDataLove l : loves) {
			mCachedLoves.add(l);
		}
	}

	//=======================================
	// Inner Classes
	//=======================================
	public static class OpeningTimes {
		public String day;
		public String hours;

		public OpeningTimes(int day, int open, int close) {
			this.day = convertDayToString(day);
			// Both ends are minutes since midnight, so open 540 and close 1020 give "9:00 am -
			// 5:00 pm".
			this.hours = formatMinutesToString(open) + " - " + formatMinutesToString(close);
		}

		public OpeningTimes(int day) {
			this.day = convertDayToString(day);
			this.hours = "Closed";
		}

		public OpeningTimes(int day, int open) {
			this.day = convertDayToString(day);
			this.hours = formatMinutesToString(open) + " - Late";
		}

		private static String convertDayToString(int day) {
			String s = "";

			// Days count from 0 for Monday to 6 for Sunday. Any value outside 0 to 7 leaves an
			// empty string.
			switch (day) {
				case 0:
					s = "Mon";
					break;
				case 1:
					s = "Tue";
					break;
				case 2:
					s = "Wed";
					break;
				case 3:
					s = "Thu";
					break;
				case 4:
					s = "Fri";
					break;
				case 5:
					s = "Sat";
					break;
				case 6:
					s = "Sun";
					break;
				case 7:
					// Public holiday
					s = "Holidays";
					break;
			}

			return s;
		}

		/**
		 * Converts minutes since midnight to 12-hour text, e.g. 750 gives "12:30 pm", 1290 gives
		 * "9:30 pm", and 30 and 1470 both give "12:30 am".
		 */
		private static String formatMinutesToString(int minutes) {
			StringBuilder sb = new StringBuilder();
			boolean pm = false;

			int hour = minutes / 60;
			int min = minutes % 60;

			// Hours 12 through 23 are pm. Hour 12 keeps its number, since only 13 and above drop
			// by 12, so 720 gives "12:00 pm".
			if (hour >= 12 && hour < 24) {
				pm = true;
			}
			if (hour >= 13) {
				hour -= 12;
			}
			if (hour == 0) {
				hour = 12;
			}

			// Minutes are zero-padded to two digits, so 545 gives "9:05 am".
			sb.append(hour).append(":").append(String.format("%02d", min));

			if (pm) {
				sb.append(" pm");
			} else {
				sb.append(" am");
			}

			return sb.toString();
		}
	}
}
