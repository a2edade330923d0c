package nz.co.brivetia.android.llt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import nz.co.brivetia.android.llt.data.LLDataSettings;
import nz.co.brivetia.android.llt.data.LLDataSettings.LLParams;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Keeps the local state that outlives the app process in SharedPreferences: the API server, the
 * login token, the local user and the settings (filters) the server sent at login. init must run
 * once, from the Application, before sharedManager is used.
 */
public class LLLocalSettingsManager {
    private static final String TAG = LLLocalSettingsManager.class.getSimpleName();

    private static final String PREFS_NAME = "ll_local_settings";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_AVATAR_URL = "user_avatar_url";
    /**
     * The key LLDataSettings.save writes under.
     */
    private static final String KEY_SETTINGS = LLDataSettings.class.getCanonicalName();

    private static LLLocalSettingsManager mInstance = null;

    private final SharedPreferences mPrefs;
    /**
     * Read back from the preferences on first use; null while none are stored.
     */
    private LLDataSettings mSettings;

    private LLLocalSettingsManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (null == mInstance) {
            mInstance = new LLLocalSettingsManager(context.getApplicationContext());
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static LLLocalSettingsManager sharedManager() {
        return mInstance;
    }

    public boolean isUserLoggedIn() {
        return getAuthToken() != null;
    }

    /**
     * True on the first call after a login, false from then on until the next login.
     */
    public boolean isFirstRun() {
        boolean firstRun = mPrefs.getBoolean(KEY_FIRST_RUN, false);
        if (firstRun) {
            mPrefs.edit().putBoolean(KEY_FIRST_RUN, false).commit();
        }
        return firstRun;
    }

    public String getApiBaseUrl() {
        return mPrefs.getString(KEY_API_BASE_URL, LLSettings.DEFAULT_API_BASE_URL);
    }

    public void setApiBaseUrl(String url) {
        Log.i(TAG, "setApiBaseUrl:" + url);
        mPrefs.edit().putString(KEY_API_BASE_URL, url).commit();
    }

    /**
     * A token logs the user in and arms isFirstRun; null logs out.
     */
    public void setAuthToken(String token) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (token == null) {
            editor.remove(KEY_AUTH_TOKEN).putBoolean(KEY_FIRST_RUN, false);
        } else {
            editor.putString(KEY_AUTH_TOKEN, token).putBoolean(KEY_FIRST_RUN, true);
        }
        editor.commit();
    }

    public String getAuthToken() {
        return mPrefs.getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * An id of -1 with null name and avatar clears the local user.
     */
    public void setUserInfo(long id, String name, String avatarUrl) {
        mPrefs.edit()
                .putLong(KEY_USER_ID, id)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_AVATAR_URL, avatarUrl)
                .commit();
    }

    public long getLocalUserId() {
        return mPrefs.getLong(KEY_USER_ID, -1);
    }

    public String getLocalUserName() {
        return mPrefs.getString(KEY_USER_NAME, null);
    }

    public String getLocalUserAvatarUrl() {
        return mPrefs.getString(KEY_USER_AVATAR_URL, null);
    }

    public void setSettings(LLDataSettings settings) {
        SharedPreferences.Editor editor = mPrefs.edit();
        settings.save(editor);
        editor.commit();
        mSettings = settings;
    }

    private LLDataSettings getSettings() {
        if (mSettings == null && mPrefs.contains(KEY_SETTINGS)) {
            try {
                mSettings = new LLDataSettings(mPrefs);
            } catch (JSONException e) {
                Log.e(TAG, "getSettings:" + e.getMessage());
            }
        }
        return mSettings;
    }

    /**
     * The first listing filter; a filter with no params when the server sent none.
     */
    public LLParams getDefaultHomeSearchParam() {
        LLParams[] filters = getSettings() == null ? LLDataSettings.EMPTY_PARAMS : getSettings().getListingFilters();
        if (filters.length > 0) {
            return filters[0];
        }
        LLParams params = new LLParams("Local Businesses");
        params.params = new NameValuePair[0];
        return params;
    }

    public LLParams[] getHomeSearchFilters() {
        return getSettings() == null ? LLDataSettings.EMPTY_PARAMS : getSettings().getCategoryFilters();
    }

    public LLParams[] getHomeDayFilters() {
        return getSettings() == null ? LLDataSettings.EMPTY_PARAMS : getSettings().getDayFilters();
    }

    public LLParams[] getHomeTimeOfDayFilters() {
        return getSettings() == null ? LLDataSettings.EMPTY_PARAMS : getSettings().getTimeFilters();
    }

    public LLParams[] getStoreFilters() {
        return getSettings() == null ? LLDataSettings.EMPTY_PARAMS : getSettings().getProductFilters();
    }
}
