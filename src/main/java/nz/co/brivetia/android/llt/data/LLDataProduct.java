/*
 * Parses a product JSON object into prices, a description, an optional listing and the product's
 * variants, keeping only variants that pass LLProductVariant.isValid. The cover image comes from
 * the first kept variant, so it is null only when no variant was kept, which isValid also rejects.
 * Screens then read the prices, build per-attribute option lists with getVariantOptions and map a
 * chosen set of attribute values back to one variant with getVariantForSelectedOptions.
 */
package nz.co.brivetia.android.llt.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLDataProduct {
    private static final String TAG = LLDataProduct.class.getSimpleName();
    /**
     * Maps each attribute name to its distinct values, and is filled only by getVariantOptions.
     */
    public class VariantOptions extends HashMap<String, List<String>> {
        private static final long serialVersionUID = -9182380357345060443L;
    }

    private LLProductVariant[] mVariants;
    private String mProductName;
    private String mProductHtmlDescription;
    private String mProductImageUrl;
    private long mProductId;
    private float mPrice;
    private float mSpecialPrice;
    private LLDataListing mListing;

    public LLDataProduct(JSONObject json) throws JSONException {
        Log.v(TAG, json.toString());

        // "id" and "variants" are read with getters that throw JSONException when missing, while
        // every other field falls back to a default.
        mProductId = json.getLong("id");
        mProductName = json.optString("name");
        mProductHtmlDescription = json.optString("description_html");
        // A missing price gives NaN from optDouble, and NaN fails every "> 0" test below, so a
        // missing special price is treated the same as zero.
        mPrice = (float)json.optDouble("price");
        mSpecialPrice = (float)json.optDouble("special_price");

        ArrayList<LLProductVariant> variantsArray = new ArrayList<LLProductVariant>();
        JSONArray variantJsonArray = json.getJSONArray("variants");
        for (int i = 0; i < variantJsonArray.length(); ++i) {
            JSONObject variantJson = variantJsonArray.getJSONObject(i);
            // The variant constructor throws when a variant lacks "assets" or "options", which
            // aborts parsing of the whole product rather than skipping that variant.
            LLProductVariant variant = new LLProductVariant(variantJson);
            if (variant != null && variant.isValid())
                variantsArray.add(variant);
        }
        mVariants = variantsArray.toArray(new LLProductVariant[variantsArray.size()]);

        // iterate though the variants until we find one with a main image - they should have them all
        for (LLProductVariant variant : mVariants) {
            if (variant == null || !variant.isValid())
                continue;

            mProductImageUrl = variant.getImageUrl();
            break;
        }

        JSONObject jsonListing = json.optJSONObject("listing");
        if (jsonListing != null)
            mListing = new LLDataListing(jsonListing);
    }

    public boolean isValid() {
        // A product needs a positive id and at least one variant that survived the validity filter
        // in the constructor.
        return 0L < mProductId &&
                mVariants != null &&
                mVariants.length > 0;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getListingName() {
        return mListing != null ? mListing.getListingName() : null;
    }

    public String getImageUrl() {
        return mProductImageUrl;
    }

    public String getHtmlDescription() {
        return mProductHtmlDescription;
    }

    public float getPrice() {
        // A special price counts only when it is above zero: price 20 with special 15 gives 15,
        // and price 20 with special 0 or NaN gives 20.
        return mSpecialPrice > 0.0f ? mSpecialPrice : mPrice;
    }

    public float getOldPrice() {
        // Pairs with getPrice: price 20 with special 15 returns 20 as the earlier price, and
        // without a special price it returns 0.
        return mSpecialPrice > 0.0f ? mPrice : 0.0f;
    }

    /**
     * Builds attribute name to values in variant order, each value once. Two variants with Size=M
     * give ["M"].
     */
    public VariantOptions getVariantOptions() {
        VariantOptions ret = new VariantOptions();
        for (LLProductVariant variant : mVariants) {
            for (NameValuePair nvm : variant.options) {
                String name = nvm.getName();
                String value = nvm.getValue();

                List<String> values;
                if (ret.containsKey(name))
                    values = ret.get(name);
                else
                    values = new ArrayList<String>();
                if (!values.contains(value))
                    values.add(value);
                // Storing again only matters for a newly created list, since an existing list was
                // already changed in place. Key order follows the HashMap, not the variants.
                ret.put(name, values);
            }
        }
        return ret;
    }

    public LLProductVariant getVariantForSelectedOptions(List<NameValuePair> selectedOptions) {
        // find the variant with all of the options matching the currently selected options
        for (LLProductVariant variant : mVariants) {
            boolean variantMatches = true;
            for (NameValuePair nvm : variant.options) {
                String name = nvm.getName();
                String value = nvm.getValue();
                boolean selectionMatches = false;
                for (NameValuePair option : selectedOptions) {
                    if (option.getName().equals(name) && option.getValue().equals(value)) {
                        selectionMatches = true;
                        break;
                    }
                }
                if (!selectionMatches) {
                    variantMatches = false;
                    break;
                }
            }
            if (variantMatches)
                return variant;
        }
        return null;
    }

    public LLDataListing getListing() {
        return mListing;
    }

    @Override
    public String toString() {
        // Produces, for example, "42:Shirt:3 variants".
        final int i = mVariants == null ? 0 : mVariants.length;
        StringBuilder buf = new StringBuilder();
        buf.append(mProductId).append(":").append(mProductName).append(":").append(i).append(" variants");
        return buf.toString();
    }
}
