/*
 * Tests that drive Home, its filter picker, the location map, back navigation, image loading and
 * stored settings through LLAppDriver, against the API server it starts. Most tests sign in on the
 * Login screen, then call homeLoaded so that the list and its Load more footer have settled before
 * they read listing names from the list's adapter. Helpers read what the views and adapters hold.
 * PlaceGeocoder answers place-name lookups from a fixed table so the map test needs no network
 * geocoder. tearDown stops the server of any test that left app set.
 */
package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.seltavia.android.net.ImageCache;
import com.seltavia.android.net.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Home, its picker, the map, back and images: each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LLHomeJobsTest {

    /**
     * Expected names after the Bakeries tag. List equality also checks their order.
     */
    private static final List<String> BAKERIES = Arrays.asList("Harbourside Roasters", "Point Chev Bakehouse", "Onehunga Sourdough");
    /**
     * Expected names once the Sunday evening choice stays and the category is reset, in this
     * order.
     */
    private static final List<String> OPEN_SUNDAY_EVENING = Arrays.asList("Grafton Noodle Bar", "Kumara & Co", "Pohutukawa Bistro",
            "Sandringham Spice House", "Grey Lynn Public House", "The Rangitoto Room", "Ellerslie Wine Cellar");

    /**
     * Null until a test builds a driver. The images test stops the server itself and nulls this so
     * tearDown does not stop it again.
     */
    private LLAppDriver app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    /**
     * Unlike app.view, this returns false instead of throwing when the id is not on screen, so it
     * can sit inside an until condition before Home exists.
     */
    private boolean shown(String idName) {
        View v = app.activity.findViewById(app.activity.getResourceId("id/" + idName));
        return v != null && v.isShown();
    }

    private PullToRefreshListView list() {
        return (PullToRefreshListView) app.view("list_view");
    }

    /** Home is up and neither the pull-to-refresh nor the Load more footer is loading. */
    private void homeLoaded() {
        // The footer counts as settled when it is hidden, as after an empty page, or when its
        // switcher shows child 1. The condition is retried through waitIdle rounds until it holds
        // or until times out.
        app.until(() -> shown("list_view") && !list().isRefreshing() && (app.view("view_switcher").getVisibility() != View.VISIBLE
                || ((ViewSwitcher) app.view("view_switcher")).getDisplayedChild() == 1));
    }

    private void signIn() throws Exception {
        // A driver without loggedInAs starts on Login, so signIn can type into its fields.
        app = new LLAppDriver().start().signIn("anna@example.com", "anna1234");
        homeLoaded();
    }

    private List<LLDataListing> rows() {
        // The ListView wraps its adapter to add the header and footer. Unwrapping lets listings be
        // indexed from 0 with no header offset.
        Adapter a = ((HeaderViewListAdapter) list().getRefreshableView().getAdapter()).getWrappedAdapter();
        List<LLDataListing> rows = new ArrayList<LLDataListing>();
        try {
            // If getItem throws, the loop stops and the rows read so far are returned, so a result
            // with only the No results row yields an empty list.
            for (int i = 0; i < a.getCount(); i++) rows.add((LLDataListing) a.getItem(i));
        } catch (IndexOutOfBoundsException noResultsRow) {
            // the adapter's one "No results" row holds no listing
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (LLDataListing l : rows()) names.add(l.getListingName());
        return names;
    }

    private String text(String idName) {
        return ((TextView) app.view(idName)).getText().toString();
    }

    private void clickTag(String label) {
        // Every child of flow_layout is cast to TextView, and each child whose text equals the
        // label is clicked, not only the first.
        ViewGroup flow = (ViewGroup) app.view("flow_layout");
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(label)) flow.getChildAt(i).performClick();
        }
        homeLoaded();
    }

    @Test
    public void homeListsNearbyListingsPagesOnAndRefreshesPageOne() throws Exception {
        signIn();
        assertEquals("Everything Nearby", app.title());
        List<String> page1 = names();
        // Pages hold 10, then 10, then 5 listings (10, 20 and 25 in total), and the fourth page
        // adds none.
        assertEquals(10, page1.size());
        assertEquals("Newmarket Tailor House", page1.get(0));
        List<String> texts = app.screenTexts();
        assertTrue(texts.containsAll(Arrays.asList("277 Broadway, Newmarket, Auckland 1023", "Distance < 1.2 km")));
        assertEquals(String.valueOf(rows().get(0).getLoveCount()), text("item_love_count"));
        assertNotNull(((ImageView) app.view("item_image")).getDrawable());

        app.click("button_load_more");
        homeLoaded();
        assertEquals(20, names().size());
        assertEquals(page1, names().subList(0, 10));
        app.click("button_load_more");
        homeLoaded();
        assertEquals(25, names().size());
        // Page 4 is empty: the footer goes.
        app.click("button_load_more");
        homeLoaded();
        assertEquals(25, names().size());
        assertEquals(View.GONE, app.view("view_switcher").getVisibility());

        // A refresh goes back to page one only: the names match page one exactly and the hidden
        // footer shows again.
        app.pullToRefresh("list_view");
        homeLoaded();
        assertEquals(page1, names());
        assertEquals(View.VISIBLE, app.view("view_switcher").getVisibility());
    }

    @Test
    public void pickerFiltersRefetchHomeAndRetitleTheTabs() throws Exception {
        signIn();
        app.click("tab_picker");
        assertEquals("Filter Results", app.title());
        Spinner day = (Spinner) app.view("spinner_day");
        // Item 1 of the day spinner is Tomorrow.
        assertEquals("Tomorrow", day.getAdapter().getItem(1));
        clickTag("Bakeries");
        assertEquals("Bakeries", app.title());
        assertEquals(BAKERIES, names());
        // A category alone keeps the default tab marked.
        assertTrue(app.view("picker_default_tab_marker").isShown());

        app.click("tab_picker");
        ((Spinner) app.view("spinner_day")).setSelection(8);
        ((Spinner) app.view("spinner_time_of_day")).setSelection(4);
        // Lets the two spinner selections take effect before back leaves the picker.
        app.waitIdle();
        app.back();
        homeLoaded();
        // Day position 8 with time position 4 titles the custom tab "Sunday, Evening", for which
        // the server returns no listings.
        assertEquals("Sunday, Evening", text("home_custom_picker_title"));
        assertTrue(app.view("picker_custom_tab_marker").isShown());
        assertTrue(names().isEmpty());
        assertTrue(app.screenTexts().contains("No results"));

        // The picker shows the choices again; reset drops only the category.
        app.click("tab_picker");
        // Reopening the picker restores both spinner positions chosen earlier.
        assertEquals(8, ((Spinner) app.view("spinner_day")).getSelectedItemPosition());
        assertEquals(4, ((Spinner) app.view("spinner_time_of_day")).getSelectedItemPosition());
        app.click("reset_search_filter");
        homeLoaded();
        assertEquals("Everything Nearby", app.title());
        assertEquals(OPEN_SUNDAY_EVENING, names());

        app.click("tab_default");
        homeLoaded();
        assertEquals("Custom search", text("home_custom_picker_title"));
        assertEquals("Newmarket Tailor House", names().get(0));
    }

    /** Knows a few places; Robolectric's own Geocoder shadow answers only the listener form. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * PLACES and POSITIONS are parallel arrays: the name at index i has the latitude and
         * longitude at POSITIONS[i].
         */
        private static final String[] PLACES = {"Ponsonby", "Mataura", "Milton", "Motueka", "Rotorua", "Ruapuke I."};
        private static final double[][] POSITIONS = {{-36.857, 174.745}, {-46.19, 168.86}, {-46.12, 169.97}, {-41.12, 173.01},
            {-38.137, 176.251}, {-46.77, 168.51}};

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            // An exact, case-sensitive match. An unknown name gives an empty list, which the app
            // reports with the "No place of that name was found." dialog asserted below.
            int i = Arrays.asList(PLACES).indexOf(name);
            if (i >= 0) {
                Address a = new Address(Locale.getDefault());
                a.setLatitude(POSITIONS[i][0]);
                a.setLongitude(POSITIONS[i][1]);
                found.add(a);
            }
            return found;
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void mapFindsAPlaceAndHomeRefetchesNearIt() throws Exception {
        signIn();
        app.click("tab_picker").click("edit_where");
        assertEquals("Choose Location", app.title());
        app.type("edit_search_location", "Atlantis").editorAction("edit_search_location", EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.dialogText().contains("No place of that name was found."));
        // The dialog must be gone before the next taps, or app.view would look inside it first.
        ShadowDialog.getLatestDialog().dismiss();
        app.waitIdle();

        // Without a pick the map's centre, the current location, is named from the table.
        app.click("button_use_location");
        // With no search made, using the location fills edit_where with Auckland.
        assertEquals("Auckland", text("edit_where"));
        app.click("edit_where");
        app.type("edit_search_location", "Ponsonby").editorAction("edit_search_location", EditorInfo.IME_ACTION_SEARCH);
        app.click("button_use_location");
        assertEquals("Filter Results", app.title());
        assertEquals("Ponsonby", text("edit_where"));
        app.back();
        homeLoaded();
        assertEquals("Near Ponsonby", text("home_custom_picker_subtitle"));
        assertEquals("Kowhai Kitchen Cafe", names().get(0));
        assertEquals("Distance < 0.0 km", rows().get(0).getFormattedDistance());

        // A tap on the map is named from the table, for towns all over the country.
        app.click("tab_picker").click("edit_where");
        // Each town is first found by search, then the map is tapped at its centre, and the search
        // field must then hold that town's name.
        for (String town : Arrays.asList("Mataura", "Milton", "Motueka", "Rotorua", "Ruapuke I.")) {
            app.type("edit_search_location", town).editorAction("edit_search_location", EditorInfo.IME_ACTION_SEARCH);
            View map = app.view("map");
            // Only an ACTION_UP is dispatched, with down and event times 0, at the map's centre.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
            assertEquals(town, text("edit_search_location"));
        }
    }

    private String marked() {
        // Returns the first of the three menu items whose marker child is VISIBLE, or null if none
        // is. app.view throws if an item is not on screen.
        for (String item : new String[] {"slidingmenu_item_home", "slidingmenu_item_search", "slidingmenu_item_love"}) {
            if (app.view(item).findViewById(app.activity.getResourceId("id/marker")).getVisibility() == View.VISIBLE) return item;
        }
        return null;
    }

    @Test
    public void backClosesTheMenuFollowsTheHighlightAndAsksBeforeLeaving() throws Exception {
        signIn();
        app.click("button_toggle_menu");
        assertTrue(app.view("slidingmenu_item_search").isShown());
        // The first back only closes the open menu: the title stays and no exit dialog appears.
        app.back();
        assertFalse(app.view("slidingmenu_item_search").isShown());
        assertEquals("Everything Nearby", app.title());
        assertNull(app.dialogText());

        app.click("button_toggle_menu").click("slidingmenu_item_search");
        assertEquals("slidingmenu_item_search", marked());
        // Back from the search item returns to Home and moves the highlight back to the home item.
        app.back();
        homeLoaded();
        assertEquals("Everything Nearby", app.title());
        assertEquals("slidingmenu_item_home", marked());

        app.back();
        // Back on Home with the menu closed asks before leaving. The positive button then finishes
        // the activity.
        assertTrue(app.dialogText().startsWith("Are you sure you want to exit?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitIdle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void imagesLoadOverHttpWithTheLoadingViewThenComeFromTheCaches() throws Exception {
        // No sign-in is needed: this test uses ImageLoader and the server only.
        app = new LLAppDriver().start();
        String url = app.server.getBaseUrl() + "/images/listing_cafe.png";
        ImageView image = new ImageView(app.activity);
        View loading = new View(app.activity);
        boolean[] done = {false};
        // The loading view shows and the image hides at once, before the download ends. done is an
        // array so the lambda can set it.
        ImageLoader.setImageLargeForListView(image, loading, url, 0, 0, () -> done[0] = true);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        app.until(() -> done[0]);
        assertEquals(View.GONE, loading.getVisibility());
        assertNotNull(image.getDrawable());

        // Memory: at once.
        ImageView again = new ImageView(app.activity);
        // A second request for the same URL is served from memory and sets the drawable at once. A
        // null loading view and callback are accepted.
        ImageLoader.setImageLargeForListView(again, null, url, 0, 0, null);
        assertNotNull(again.getDrawable());

        // A row rebound to an item without an image shows none when its old image comes.
        String other = app.server.getBaseUrl() + "/images/listing_bar.png";
        ImageView row = new ImageView(app.activity);
        // The row is bound to a URL and then to null before the first download ends. When that
        // download completes, the row must still be empty and gone.
        ImageLoader.setImageLargeForListView(row, null, other, 0, 0, null);
        ImageLoader.setImageLargeForListView(row, null, null, 0, 0, null);
        done[0] = false;
        ImageLoader.setImageLargeForListView(new ImageView(app.activity), null, other, 0, 0, () -> done[0] = true);
        app.until(() -> done[0]);
        assertNull(row.getDrawable());
        assertEquals(View.GONE, row.getVisibility());

        // Disk: a new cache finds the file with the server gone; a missing image fails.
        app.stop();
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication(), "img", 500);
        ImageCache.Status[] status = {null, null};
        // getBitmap returns null at once and reports its outcome later through the callback, which
        // stores the status.
        assertNull(cache.getBitmap(url, 0, 0, (s, d) -> status[0] = s));
        assertNull(cache.getBitmap(url + "x.png", 0, 0, (s, d) -> status[1] = s));
        app.until(() -> status[0] != null && status[1] != null);
        assertEquals(ImageCache.Status.Available, status[0]);
        assertEquals(ImageCache.Status.DownloadFailed, status[1]);
        // The server is already stopped.
        app = null;
    }

    @Test
    public void settingsFiltersParseAndSurviveTheirStore() throws Exception {
        // start is never called: the driver only rebuilds the singletons and starts the server.
        app = new LLAppDriver();
        // The first filter gives its params. The second gives only an id, which the parsed filter
        // turns into category_id=4.
        JSONObject json = new JSONObject("{\"listing_filters\": [{\"label\": \"Open\", \"id\": 0, \"params\": {\"open_now\": \"1\"}},"
                + " {\"label\": \"Cafes\", \"id\": 4}]}");
        LLLocalSettingsManager.sharedManager().setSettings(new LLDataSettings(json));
        // Parsing a new LLDataSettings from the ll_local_settings preferences shows that
        // setSettings stored the filters there.
        LLDataSettings.LLParams[] filters = new LLDataSettings(RuntimeEnvironment.getApplication()
                .getSharedPreferences("ll_local_settings", 0)).getListingFilters();
        assertEquals("Open:[open_now=1]", filters[0].toString());
        assertEquals("Cafes:[category_id=4]", filters[1].toString());
        // The first parsed filter becomes the default home search, and with no day filters in the
        // JSON that list is empty.
        assertEquals(filters[0], LLLocalSettingsManager.sharedManager().getDefaultHomeSearchParam());
        assertEquals(0, LLLocalSettingsManager.sharedManager().getHomeDayFilters().length);
    }
}
