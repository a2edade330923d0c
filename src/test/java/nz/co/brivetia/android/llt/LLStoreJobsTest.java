/*
 * Drives the signed-in app through the store, product options and purchase, deals and push
 * messages, checking screens and the intents they start. Each test signs in fresh in setUp and
 * stops the driver in tearDown. The push tests post the broadcast the GCM receiver listens for,
 * read the resulting notification from the shadow NotificationManager, then start a new main
 * activity with that notification's intent to see which screen it opens. The helpers read rows
 * from the list adapter past its header rows and find a product's option spinner by its tag.
 */
package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Store, deals and push messages, run from the app's start against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LLStoreJobsTest {

    private LLAppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new LLAppDriver().start().signIn("anna@example.com", "anna1234");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    // Products two to a row with price and "was" price; a store filter refetches; a product opens.
    @Test
    public void storeFilterAndProduct() {
        app.click("slidingmenu_item_store");
        assertEquals("Shop", app.title());
        // Products sit two to a row, so 4 rows. Row 0 shows a sale product with its was price
        // beside one without.
        assertEquals(4, rows());
        assertEquals("[Merino Beanie, $39.00, (was $49.00), Kawakawa Soy Candle, $35.00]", rowTexts(0));

        Spinner filter = (Spinner) app.view("spinner1");
        assertEquals("All Products", filter.getSelectedItem());
        // Choosing filter 1 refetches, and a single row remains, holding two sale products.
        filter.setSelection(1);
        app.waitIdle();
        assertEquals(1, rows());
        assertEquals("[Merino Beanie, $39.00, (was $49.00), Feijoa Chutney, $9.50, (was $12.00)]", rowTexts(0));

        // Clicking item_image opens that product's page.
        app.click("item_image");
        assertEquals("Merino Beanie", app.title());
    }

    // A pull to refresh after "load more" starts again at page 1 of the default filter.
    @Test
    public void storeRefreshAfterLoadMore() {
        app.click("slidingmenu_item_store");
        ((Spinner) app.view("spinner1")).setSelection(1);
        app.waitIdle();
        // Load more under this filter adds no row.
        app.click("button_load_more");
        assertEquals(1, rows());
        // Pull to refresh resets the spinner to All Products and reloads page 1, giving 4 rows
        // again.
        app.pullToRefresh("list_view");
        assertEquals("All Products", ((Spinner) app.view("spinner1")).getSelectedItem());
        assertEquals(4, rows());
    }

    // One spinner per option, each value once; Buy now only for a real variant, opening its buy
    // URL in the web browser; the listing name opens the listing.
    @Test
    public void productBuyNowAndListing() {
        app.click("slidingmenu_item_store").click("item_image");
        View buy = app.view("button_buy_now");
        // Buy now stays invisible until the chosen values match a real variant. Teal with L/XL
        // matches none, and Teal with S/M matches one.
        assertEquals(View.INVISIBLE, buy.getVisibility());
        // Colour offers 3 entries, each value listed once.
        assertEquals(3, option("Colour").getCount());
        select("Colour", "Teal");
        select("Size", "L/XL");
        assertEquals(View.INVISIBLE, buy.getVisibility());
        select("Size", "S/M");
        assertEquals(View.VISIBLE, buy.getVisibility());

        app.click("button_buy_now");
        assertEquals("Merino Beanie", app.title());
        WebView web = (WebView) app.view("web_browser");
        // Buy now loads the chosen variant's buy URL into the in-app web view.
        assertEquals(app.server.getBaseUrl() + "/store/variants/13/buy", shadowOf(web).getLastLoadedUrl());

        // Back to the product, then its listing title opens that listing.
        app.back().click("listing_title");
        assertEquals("Karangahape Kicks", app.title());
    }

    // The deals list from the server; a deal opens its detail with the HTML text rendered.
    @Test
    public void dealsAndDealDetail() {
        app.click("slidingmenu_item_deals");
        assertEquals("Deals", app.title());
        assertEquals(4, rows());
        // rowTexts returns the list's string form, so startsWith checks the first two texts: the
        // listing name, then the deal name.
        assertTrue(rowTexts(0), rowTexts(0).startsWith("[Kowhai Kitchen Cafe, Two coffees for $7, "));

        app.click("item_image");
        assertEquals("Kowhai Kitchen Cafe", app.title());
        assertEquals("Two coffees for $7", ((TextView) app.view("deal_name")).getText().toString());
        // The rendered HTML text carries surrounding whitespace, hence the trim.
        assertEquals("Bring a friend: two regular coffees for $7 before 10am, Monday to Friday.",
                ((TextView) app.view("deal_text")).getText().toString().trim());
    }

    // The id that the app's start registers reaches the server in a profile update.
    @Test
    public void pushRegistrationReachesServer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String regId = GCMRegistrar.getRegistrationId(context);
        assertFalse(regId.isEmpty());
        // The server holds the registration id for user 1, and the registrar marks it as
        // registered on the server.
        assertEquals(regId, app.server.getAndroidRegistrationId(1));
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));
    }

    // A push message of each action shows a notification whose intent opens that screen.
    @Test
    public void pushMessagesOpenTheirScreens() throws Exception {
        String url = app.server.getBaseUrl() + "/store/cart";
        // A browser action yields an intent whose data is the message's url.
        assertEquals(url, notified(new JSONObject().put("action", "browser").put("url", url)).getDataString());
        // An unknown action shows no notification, so notified returns null.
        assertNull(notified(new JSONObject().put("action", "nope")));

        String[][] screens = {{"store", "Shop"}, {"home", "Everything Nearby"}, {"user", "Ben Tane's Profile"}};
        for (String[] screen : screens) {
            Intent intent = notified(new JSONObject().put("action", screen[0]).put("id", 2));
            // A new main activity started with each notification's intent shows the screen its
            // action names, with id 2 choosing the profile for the user action.
            app.controller = Robolectric.buildActivity(LLMainActivity.class, intent).setup();
            app.activity = app.controller.get();
            app.waitIdle();
            assertEquals(screen[1], app.title());
        }
    }

    /** Sends a push message as the push service would and returns the shown notification's intent. */
    private Intent notified(JSONObject message) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so item 0 below is this message's.
        nm.cancelAll();
        String pkg = context.getPackageName();
        message.put("title", "Hello").put("text", "A message");
        // The broadcast uses the C2DM receive action aimed at this package and requires its
        // C2D_MESSAGE permission. The JSON payload travels as a string under message.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg)
                .putExtra("message", message.toString()), pkg + ".permission.C2D_MESSAGE");
        app.waitIdle();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // No notification shown means the app dropped the message, and callers assert null for
        // that.
        if (shown.isEmpty()) return null;
        assertEquals("A message", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's saved intent is what tapping the notification would start.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    private ListView list() {
        return ((PullToRefreshListView) app.view("list_view")).getRefreshableView();
    }

    /** Rows of the app's own adapter (headers and footers left out). */
    private int rows() {
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
    }

    private String rowTexts(int n) {
        ListView list = list();
        // getAdapter here is the header-wrapping adapter, so n is offset by the header count.
        View row = list.getAdapter().getView(n + list.getHeaderViewsCount(), null, list);
        List<String> texts = new ArrayList<String>();
        LLAppDriver.collectTexts(row, texts);
        return texts.toString();
    }

    private Spinner option(String name) {
        ViewGroup variants = (ViewGroup) app.view("layout_variants");
        for (int i = 0; i < variants.getChildCount(); i++) {
            // Each option spinner carries its option name as its view tag.
            if (name.equals(variants.getChildAt(i).getTag())) return (Spinner) variants.getChildAt(i);
        }
        throw new AssertionError("no spinner " + name);
    }

    private void select(String name, String value) {
        Spinner spinner = option(name);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the matching value. With no match, the selection is left as it was.
            if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        app.waitIdle();
    }
}
