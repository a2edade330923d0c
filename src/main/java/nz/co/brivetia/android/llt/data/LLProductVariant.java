/*
 * Parses one purchasable variant of a product: its prices, an optional buy link, the image URLs
 * from its assets, and its attribute/value options. isValid decides whether the owning product
 * keeps the variant, and getImageUrl supplies the product's cover image.
 */
package nz.co.brivetia.android.llt.data;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLProductVariant {
    private static final String TAG = LLProductVariant.class.getSimpleName();
    public float price;
    public float specialPrice;
    public NameValuePair[] options;
    public String buyNowUrl;
    private long mId; // only for logging
    private String[] mImageUrls;

    public LLProductVariant(JSONObject json) throws JSONException {
        mId = json.optLong("id");
        // A missing price or special price becomes NaN, which isValid treats the same as zero.
        price =  (float)json.optDouble("price");
        specialPrice =  (float)json.optDouble("special_price");

        // current user
        JSONObject userStateJson = json.optJSONObject("current_user_state");
        if (userStateJson != null)
            buyNowUrl = userStateJson.optString("buy_with_money_url");

        // images
        JSONArray assetsArray = json.getJSONArray("assets");
        // "assets" and "options" are both required, and either one missing throws JSONException
        // out of the constructor.
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < assetsArray.length(); ++i) {
            JSONObject assetJson = assetsArray.getJSONObject(i);

            // filter out the videos...
            if (!"image".equals(assetJson.opt("type")))
                continue;

            // When large_url is empty, a small_url such as "/img/small_a.jpg" becomes
            // "/img/large_a.jpg"; when both are empty, the asset is skipped.
            String url = assetJson.optString("large_url");
            if (url == null || url.length() == 0) {
                // if _large isn't present do a replace of "small_" with "large_"
                url = assetJson.optString("small_url").replace("/small_", "/large_");
            }

            if (url != null && url.length() > 0)
                urls.add(url);
        }

        // Image order follows the assets array, so getImageUrl returns the first image asset.
        mImageUrls = urls.toArray(new String[urls.size()]);

        // options
        JSONArray optionsJSONArray = json.getJSONArray("options");
        ArrayList<NameValuePair> optionsArray = new ArrayList<NameValuePair>();
        for (int i = 0; i < optionsJSONArray.length(); ++i) {
            JSONObject optionJson = optionsJSONArray.getJSONObject(i);
            // Each option needs both "attribute" and "value"; these pairs are what LLDataProduct
            // matches selections against.
            String key = optionJson.getString("attribute");
            String value = optionJson.getString("value");
            optionsArray.add(new BasicNameValuePair(key, value));
        }
        options = new NameValuePair[optionsArray.size()];
        optionsArray.toArray(options);
    }

    public boolean isValid() {
        boolean ret = false;
        // Checks run in order and only the first failing one is logged. Price NaN with special
        // price 5 passes, since either price above zero is enough.
        if (!(price > 0.0f) && !(specialPrice > 0.0f))
            Log.w(TAG, "id " + mId + ":invalid - missing price");
        else if (buyNowUrl == null || buyNowUrl.length() == 0)
            Log.w(TAG, "id " + mId + ":missing buy url");
        else if (mImageUrls == null || mImageUrls.length == 0)
            Log.w(TAG, "id " + mId + ":missing images");
        else {
            ret = true;
            Log.v(TAG, "id " + mId + ":valid");
        }

        return ret;
    }

    public String getImageUrl() {
        return mImageUrls != null && mImageUrls.length != 0 ? mImageUrls[0] : null;
    }
}
