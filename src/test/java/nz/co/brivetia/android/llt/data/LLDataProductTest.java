/*
 * Builds product JSON, feeds it to LLDataProduct and checks which variants it keeps and which
 * variant a set of chosen options picks. The variant and product helpers assemble the JSON, and
 * choice turns alternating name and value strings into the chosen options.
 */
package nz.co.brivetia.android.llt.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the store's product screens rest on: which variants count, and which one a choice buys. */
@RunWith(RobolectricTestRunner.class)
public class LLDataProductTest {

    private static JSONObject variant(long id, double price, String buyUrl, String assetType, String urlKey, String... options)
            throws Exception {
        JSONArray opts = new JSONArray();
        for (int i = 0; i < options.length; i += 2) {
            opts.put(new JSONObject().put("attribute", options[i]).put("value", options[i + 1]));
        }
        JSONObject json = new JSONObject().put("id", id).put("price", price).put("special_price", 0).put("options", opts)
                .put("assets", new JSONArray().put(new JSONObject().put("type", assetType).put(urlKey, "http://x/small_" + id + ".png")));
        // A null buyUrl leaves out current_user_state altogether, which is how a variant without a
        // buy URL is made.
        if (buyUrl != null) json.put("current_user_state", new JSONObject().put("buy_with_money_url", buyUrl));
        return json;
    }

    private static LLDataProduct product(JSONObject... variants) throws Exception {
        return new LLDataProduct(new JSONObject().put("id", 1).put("name", "P").put("price", 10)
                .put("variants", new JSONArray(Arrays.asList(variants))));
    }

    @Test
    public void variantsWithoutPriceBuyUrlOrImageAreDropped() throws Exception {
        // Each of the first three variants lacks one thing: a non-zero price, a buy URL or an
        // image-type asset. The fourth has its image only under small_url, so XL is the only Size
        // expected to remain.
        LLDataProduct p = product(
                variant(1, 0, "http://x/buy/1", "image", "large_url", "Size", "S"),
                variant(2, 5, null, "image", "large_url", "Size", "M"),
                variant(3, 5, "http://x/buy/3", "video", "large_url", "Size", "L"),
                variant(4, 5, "http://x/buy/4", "image", "small_url", "Size", "XL"));
        assertTrue(p.isValid());
        assertEquals(Arrays.asList("XL"), p.getVariantOptions().get("Size"));
        assertEquals("http://x/large_4.png", p.getImageUrl());

        assertFalse(product(variant(1, 0, "http://x/buy/1", "image", "large_url")).isValid());
        // Removing both price keys tests a variant with no price at all, as against one priced 0.
        JSONObject noPrice = variant(5, 5, "http://x/buy/5", "image", "large_url");
        noPrice.remove("price");
        noPrice.remove("special_price");
        assertFalse(product(noPrice).isValid());
    }

    @Test
    public void choiceBuysTheVariantWithAllItsOptions() throws Exception {
        JSONObject red = variant(1, 5, "http://x/buy/1", "image", "large_url", "Colour", "Red", "Size", "S");
        JSONObject blue = variant(2, 5, "http://x/buy/2", "image", "large_url", "Colour", "Blue", "Size", "S");
        LLDataProduct p = product(red, blue);
        assertEquals("http://x/buy/2", p.getVariantForSelectedOptions(choice("Colour", "Blue", "Size", "S")).buyNowUrl);
        // A choice has to match every option of one variant, so Blue with M matches none, and
        // neither does a placeholder value.
        assertNull(p.getVariantForSelectedOptions(choice("Colour", "Blue", "Size", "M")));
        assertNull(p.getVariantForSelectedOptions(choice("Colour", "Colour - please select one", "Size", "S")));

        // A variant with no options is expected to be picked by an empty choice.
        LLDataProduct single = product(variant(3, 5, "http://x/buy/3", "image", "large_url"));
        assertEquals("http://x/buy/3", single.getVariantForSelectedOptions(choice()).buyNowUrl);
    }

    private static List<NameValuePair> choice(String... pairs) {
        // Integer division drops a trailing unpaired string, so three strings give one pair.
        NameValuePair[] list = new NameValuePair[pairs.length / 2];
        for (int i = 0; i < list.length; i++) list[i] = new BasicNameValuePair(pairs[2 * i], pairs[2 * i + 1]);
        return Arrays.asList(list);
    }
}
