/*
 * Parses a settings JSON object into a deals switch and seven labelled filter lists, each filter
 * being a label plus name/value request parameters. The raw JSON is kept so that save can write it
 * to SharedPreferences under the class's canonical name. The SharedPreferences constructor reads
 * it back from that same key and parses it again. Getters return EMPTY_PARAMS instead of null for
 * any list absent from the JSON.
 */
package nz.co.brivetia.android.llt.data;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLDataSettings {
    private static final String TAG = LLDataSettings.class.getSimpleName();
    public static final LLParams[] EMPTY_PARAMS = new LLParams[0];
    private static final String ID_KEY = "id";

    /**
     * One selectable filter: a display label and the parameters it adds to a request.
     */
    public static class LLParams {
        public final String label;
        /**
         * Left null by the constructor; filterFromJsonObject always sets it before returning.
         */
        public NameValuePair[] params;

        public LLParams(String label) {
            this.label = label;
        }

        /**
         * Copies each parameter into dest, replacing any value already stored under the same name,
         * so params must be set first.
         */
        public void appendTo(Map<String, String> dest) {
            for (NameValuePair nvp : params)
                dest.put(nvp.getName(), nvp.getValue());
        }

        @Override
        public String toString() {
            // A filter "Cafes" with category_id=12 prints as "Cafes:[category_id=12]", and a null
            // params array prints "Cafes:[]".
            StringBuilder buf = new StringBuilder(label == null ? "<no label>" : label);
            buf.append(":[");
            if (params != null) {
                int i = 0;
                final int length = params.length;
                for (NameValuePair nvp : params) {
                    buf.append(nvp.getName()).append("=").append(nvp.getValue());
                    if (i < length - 1)
                        buf.append(",");
                    i++;
                }
            }
            buf.append("]");
            return buf.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            LLParams llParams = (LLParams)o;

            if (label != null ? !label.equals(llParams.label) : llParams.label != null)
                return false;
            // Arrays.equals compares the pairs element by element in order, so the same parameters
            // in a different order make two filters unequal.
            if (!Arrays.equals(params, llParams.params))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = label != null ? label.hashCode() : 0;
            // Built from the same two fields as equals, so equal filters hash alike.
            result = 31 * result + (params != null ? Arrays.hashCode(params) : 0);
            return result;
        }
    }

    public static final String CATEGORY_KEY = "category_id";

    private LLParams[] mProductFilters;
    private LLParams[] mListingFilters;
    private LLParams[] mEatDrinkFilters;
    private LLParams[] mLocationFilters;
    private LLParams[] mCategoryFilters;
    private LLParams[] mDayFilters;
    private LLParams[] mTimeFilters;
    private boolean mDealsEnabled;
    /**
     * Kept unchanged so that save writes exactly what was parsed.
     */
    private JSONObject mJson;

    public LLDataSettings(JSONObject json) throws JSONException {
        mJson = json;

        mDealsEnabled = json.optBoolean("deals_enabled");
        // Each key is optional: a missing key leaves the field null, while an empty array gives a
        // zero-length array.
        mProductFilters = filtersFromJsonArray(json.optJSONArray("product_filters"));
        mListingFilters = filtersFromJsonArray(json.optJSONArray("listing_filters"));
        mEatDrinkFilters = filtersFromJsonArray(json.optJSONArray("eat_drink_filters"));
        mLocationFilters = filtersFromJsonArray(json.optJSONArray("location_filters"));
        mCategoryFilters = filtersFromJsonArray(json.optJSONArray("category_filters"));
        mDayFilters = filtersFromJsonArray(json.optJSONArray("day_filters"));
        mTimeFilters = filtersFromJsonArray(json.optJSONArray("time_filters"));
    }

    private LLParams[] filtersFromJsonArray(JSONArray jsonArray) throws JSONException {
        LLParams[] params;
        if (jsonArray == null)
            params = null;
        else {
            // Any element that is not an object, or lacks the fields filterFromJsonObject
            // requires, throws and fails the whole settings object.
            params = new LLParams[jsonArray.length()];
            for (int i = 0; i < params.length; ++i)
                params[i] = filterFromJsonObject(jsonArray.getJSONObject(i));
        }
        return params;
    }

    public LLDataSettings(SharedPreferences prefs) throws JSONException {
        // Reads the string that save stores under the same canonical class name, so save must have
        // run first for there to be settings to parse.
        this(new JSONObject(prefs.getString(LLDataSettings.class.getCanonicalName(), null)));
    }

    private LLParams filterFromJsonObject(JSONObject json) throws JSONException {
        LLParams ret = new LLParams(json.getString("label"));

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // A missing id defaults to -1, so only a positive id takes the single-category branch;
        // {"label":"Cafes","id":12} gives category_id=12, while zero or negative ids fall through
        // to "params".
        final int id = json.optInt(ID_KEY, -1);
        // handle the case where there's a single category id
        if (id > 0)
            paramList.add(new BasicNameValuePair(CATEGORY_KEY, Integer.toString(id)));
        else { // otherwise it's one or more generic parameters
            // The "params" object is required on this branch and its absence throws;
            // {"label":"Late","params":{"open":"1","sort":"name"}} yields open=1 and sort=name.
            JSONObject paramsJson = json.getJSONObject("params");
            Iterator<String> keys = paramsJson.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = paramsJson.getString(key);
                paramList.add(new BasicNameValuePair(key, value));
            }
        }
        ret.params = paramList.toArray(new NameValuePair[paramList.size()]);
        return ret;
    }

    public void save(SharedPreferences.Editor editor) {
        // Overwrites any previously saved settings, and the caller still has to commit or apply
        // the editor.
        editor.putString(LLDataSettings.class.getCanonicalName(), mJson.toString());
    }

    public boolean isDealsEnabled() {
        return mDealsEnabled;
    }

    public LLParams[] getProductFilters() {
        // Callers can iterate the result without a null check.
        return mProductFilters == null ? EMPTY_PARAMS : mProductFilters;
    }

    public LLParams[] getListingFilters() {
        return mListingFilters == null ? EMPTY_PARAMS : mListingFilters;
    }

    public LLParams[] getEatDrinkFilters() {
        return mEatDrinkFilters == null ? EMPTY_PARAMS : mEatDrinkFilters;
    }

    public LLParams[] getLocationFilters() {
        return mLocationFilters == null ? EMPTY_PARAMS : mLocationFilters;
    }

    public LLParams[] getCategoryFilters() {
        return mCategoryFilters == null ? EMPTY_PARAMS : mCategoryFilters;
    }

    public LLParams[] getDayFilters() {
        return mDayFilters == null ? EMPTY_PARAMS : mDayFilters;
    }

    public LLParams[] getTimeFilters() {
        return mTimeFilters == null ? EMPTY_PARAMS : mTimeFilters;
    }
}
