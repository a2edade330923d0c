/*
 * Parses a user profile JSON object into public fields for identity, counts, names and location.
 * Notification and email preferences are kept private and read through boolean getters. Fields
 * under "current_user_state" are filled only when that object is present.
 */
package nz.co.brivetia.android.llt.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LLDataUserProfile {
    private static final String TAG = LLDataUserProfile.class.getSimpleName();

    public String description;
    public boolean isFollower;

    public long id;
    public String displayName;

    public String avatarImageUrl;

    public int followersCount;
    public int followingCount;
    public int lovesCount;

    public String firstName;
    public String lastName;
    public String email;

    private boolean mNotificationsComments;
    private boolean mNotificationsFollowsYou;
    private boolean mNotificationsFollowingActivity;

    private boolean mEmailsBrivetia;
    private boolean mEmailsBrivetiaMarket;
    private boolean mEmailsWhatsOn;

    // current user properties
    public String storeUrl;
    public boolean isFollowing;

    public String location;

    public LLDataUserProfile(JSONObject json) throws JSONException {
        Log.v(TAG, json.toString());
        // id, display_name and avatar_url are required and throw JSONException when absent, while
        // the rest take org.json defaults of 0, "" or false.
        id = json.getLong("id");
        displayName = json.getString("display_name");

        avatarImageUrl = json.getString("avatar_url");

        followersCount = json.optInt("followers_count");
        followingCount = json.optInt("following_count");
        lovesCount = json.optInt("loves_count");

        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        email = json.optString("email");

        // notifications
        mNotificationsComments = json.optBoolean("notify_on_comments");
        // Each preference is false when its key is absent, so a missing key reads as switched off.
        mNotificationsFollowsYou = json.optBoolean("notify_of_follows");
        // Following activity is read from the "notify_of_raves" key.
        mNotificationsFollowingActivity = json.optBoolean("notify_of_raves");

        // emails
        mEmailsBrivetia = json.optBoolean("email_opt_in_business");
        // The market preference comes from the "email_opt_in_store" key.
        mEmailsBrivetiaMarket = json.optBoolean("email_opt_in_store");
        mEmailsWhatsOn = json.optBoolean("email_opt_in_whats_on");

        // current user properties
        JSONObject jsonState = json.optJSONObject("current_user_state");
        // Without this object storeUrl stays null and isFollowing stays false; with it, a missing
        // key gives "" or false instead.
        if (jsonState != null) {
            storeUrl = jsonState.optString("cart_url");
            isFollowing = jsonState.optBoolean("following");
        }

        JSONObject locationJson = json.optJSONObject("location");
        // location stays null when there is no location object, and becomes "" when the object has
        // no name.
        if (locationJson != null)
            location = locationJson.optString("name");
    }

    public boolean isNotificationCommentsEnabled() {
        return mNotificationsComments;
    }

    public boolean isNotificationFollowsYouEnabled() {
        return mNotificationsFollowsYou;
    }

    public boolean isNotificationFollowingActivityEnabled() {
        return mNotificationsFollowingActivity;
    }

    public boolean isEmailBrivetiaEnabled() {
        return mEmailsBrivetia;
    }

    public boolean isEmailMarketEnabled() {
        return mEmailsBrivetiaMarket;
    }

    public boolean isEmailWhatsOnEnabled() {
        return mEmailsWhatsOn;
    }
}
