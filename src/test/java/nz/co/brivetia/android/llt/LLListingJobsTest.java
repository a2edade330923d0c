/*
 * Drives the signed-in app through the listing screens under Robolectric and checks what each
 * screen shows: a home row's short view and its details, search results, a listing's details with
 * paged loves, the intents its actions start, love mode, and a listing with nothing filled in.
 * Each UI test signs in through LLAppDriver, which holds the running activity. The helpers read
 * rows straight from the list's wrapped adapter, so header and footer rows never shift the row
 * indexes. The last two tests build LLDataListing and LLDataLove from JSON directly, to pin down
 * how opening hours and loves are parsed.
 */
package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.data.LLDataLove;

/** A listing in short, its details and loves, its actions, search and love mode. */
@RunWith(RobolectricTestRunner.class)
public class LLListingJobsTest {

    /**
     * Set by signIn at the start of each UI test, and left null in the two parsing tests, which
     * never start the app.
     */
    private LLAppDriver app;

    @After
    public void tearDown() {
        // The null check lets the parsing tests, which create no driver, end without failing here.
        if (app != null) app.stop();
    }

    private void signIn() throws Exception {
        app = new LLAppDriver().start().signIn("anna@example.com", "anna1234");
    }

    /**
     * Opens search from the sliding menu, types the term and sends the search editor action,
     * waiting for idle after each step so the results are in place before the caller reads rows.
     */
    private void search(String q) {
        app.click("slidingmenu_item_search");
        app.waitIdle();
        app.type("search_term", q).editorAction("search_term", EditorInfo.IME_ACTION_SEARCH);
        app.waitIdle();
    }

    /** The list's own adapter, without the header and footer rows. */
    private ListAdapter list() {
        // PullToRefreshListView wraps the real ListView, and getRefreshableView returns that inner
        // list.
        ListView l = ((PullToRefreshListView) app.view("list_view")).getRefreshableView();
        // The list carries header and footer views, so its adapter is a HeaderViewListAdapter.
        // Unwrapping it gives the app's adapter, whose position 0 is the first data row.
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
    }

    private int rows() {
        return list().getCount();
    }

    /** The texts row n shows. */
    private List<String> rowTexts(int n) {
        List<String> texts = new ArrayList<String>();
        // Builds a fresh row view from the adapter with no parent instead of finding it on screen,
        // so rows out of view can be read too. collectTexts gathers the texts of that view tree
        // into the list.
        LLAppDriver.collectTexts(list().getView(n, null, null), texts);
        return texts;
    }

    /** Taps the view childId (or the row) of row n, as the row's own click listeners take it. */
    private void tap(int n, String childId) {
        View row = list().getView(n, null, null);
        // A null childId taps the row itself. Otherwise the child is looked up by its resource
        // name under id/.
        View child = childId == null ? row : row.findViewById(app.activity.getResourceId("id/" + childId));
        // performClick fires the listener the adapter set on that view, not the ListView's item
        // click handling.
        child.performClick();
        app.waitIdle();
    }

    private Intent started() {
        // Robolectric pops the next started intent, so successive calls return the started screens
        // in order.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void homeRowImageShowsTheListingInShortThenDetails() throws Exception {
        signIn();
        tap(0, "item_image");
        // Tapping the row's image opens the listing's short view, titled with the listing's name.
        assertEquals("Newmarket Tailor House", app.title());
        List<String> texts = app.screenTexts();
        // The whole text list is the assertion message, so a failure shows what the screen did
        // hold.
        assertTrue(texts.toString(), texts.containsAll(List.of("277 Broadway, Newmarket, Auckland 1023", "Distance < 1.2 km", "1")));
        // A listing that has loves shows its love container and hides the button for writing a
        // first love. The last UI test checks the reverse.
        assertTrue(texts.toString(), app.view("container_love").isShown());
        assertTrue(!app.view("button_love").isShown());
        // The toolbar action moves from the short view to the full details, which keep the title
        // and add the description.
        app.click("toolbar_button_action");
        app.waitIdle();
        assertEquals("Newmarket Tailor House", app.title());
        assertTrue(app.screenTexts().contains("Made-to-measure suits and alterations since 1985."));
    }

    @Test
    public void searchShowsMatchesWithDistanceAndLovesOpensTheMapAndDetails() throws Exception {
        signIn();
        search("cafe");
        // This search term yields six matching rows.
        assertEquals(6, rows());
        List<String> texts = app.screenTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Kowhai Kitchen Cafe", "Distance < 2.8 km", "12", "Tui Street Espresso")));
        // The results header opens location choice, and back returns to the results before a row
        // is tapped.
        app.click("header_select_location");
        assertEquals("Choose Location", app.title());
        app.back();
        // Tapping row 0's container opens that match's details.
        tap(0, "item_search_container");
        assertEquals("Kowhai Kitchen Cafe", app.title());
    }

    @Test
    public void detailsShowTheListingAndItsLovesPagedOnceEachAndALoveOpensItsAuthor() throws Exception {
        signIn();
        search("Kowhai");
        tap(0, "item_search_container");
        List<String> texts = app.screenTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("12", "40", "Flat whites, cabinet food, all-day brunch and fresh juices.",
                "Mon", "7:00 am - 4:00 pm", "Holidays", "Closed")));
        assertTrue(rowTexts(0).toString(), rowTexts(0).containsAll(List.of("Anna Walker", "30 minutes ago",
                "Best flat white in the neighbourhood, and the staff remember your order.")));
        // Loves are paged. The first load shows 10 rows, load more adds the last 2 for 12, and a
        // second load more adds nothing and hides the button, so no love is listed twice.
        assertEquals(10, rows());
        app.click("button_load_more");
        app.waitIdle();
        assertEquals(12, rows());
        app.click("button_load_more");
        app.waitIdle();
        assertEquals(12, rows());
        assertTrue(!app.view("button_load_more").isShown());
        // Seen again, the listing shows its first page of loves afresh, each once.
        app.back();
        // Opening the listing again must reset to the first page of 10, not keep the 12 loaded
        // before.
        tap(0, "item_search_container");
        assertEquals(10, rows());
        // Tapping row 1 as a whole, not a child view, opens that love's author's profile.
        tap(1, null);
        assertEquals("Ben Tane's Profile", app.title());
    }

    @Test
    public void actionsLoveShareCallWebsiteAndDirectionsEachStartTheirScreen() throws Exception {
        signIn();
        search("Kowhai");
        tap(0, "item_search_container");
        app.click("tab_actions");
        assertEquals("Actions", app.title());
        assertTrue(app.screenTexts().containsAll(List.of("Kowhai Kitchen Cafe", "093601001", "http://www.kowhai-kitchen.example")));
        app.click("container_share");
        // Share starts a chooser. The wrapped intent under EXTRA_INTENT carries the listing name
        // and its website joined by one space.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Kowhai Kitchen Cafe http://www.kowhai-kitchen.example", share.getStringExtra(Intent.EXTRA_TEXT));
        app.click("container_call");
        Intent call = started();
        // Call opens the dialer with a tel: URI built from the listing's phone number.
        assertEquals(Intent.ACTION_DIAL + " tel:093601001", call.getAction() + " " + call.getData());
        app.click("container_website");
        assertEquals("http://www.kowhai-kitchen.example", started().getDataString());
        app.click("container_directions");
        Intent map = started();
        // Directions target the maps app by package. The start point is matched only to its first
        // three decimals, since the value carries further digits, and the end point is fixed.
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        assertTrue(map.getDataString(), map.getDataString().matches("http://maps\\.google\\.com/maps\\?saddr=-36\\.875\\d*,174\\.765\\d*&daddr=-36\\.857,174\\.7452"));
        // Love it opens the write screen, whose prompt names the listing.
        app.click("container_love_it");
        assertTrue(app.screenTexts().contains("What do you love about Kowhai Kitchen Cafe?"));
    }

    @Test
    public void loveModeFromTheMenuAndHomeListsNearestFirstAndOpensWriteALove() throws Exception {
        signIn();
        app.click("slidingmenu_item_love");
        app.waitIdle();
        assertEquals("What do you love?", app.title());
        // In love mode, a row's first text is the listing name, and tapping the row opens the
        // write screen for that listing instead of its details.
        assertEquals("Newmarket Tailor House", rowTexts(0).get(0));
        tap(0, "item_search_container");
        assertTrue(app.screenTexts().contains("What do you love about Newmarket Tailor House?"));
        app.click("slidingmenu_item_home");
        app.waitIdle();
        // From Home, the toolbar action enters the same love mode.
        app.click("toolbar_button_action");
        app.waitIdle();
        assertEquals("What do you love?", app.title());
        tap(0, "item_search_container");
        assertTrue(app.screenTexts().contains("What do you love about Newmarket Tailor House?"));
        // Love mode stays with the love screens: the menu's search still opens details.
        search("Kowhai");
        // The results keep the search title, which shows that love mode did not carry over into
        // search.
        assertEquals("Local Businesses", app.title());
        tap(0, "item_search_container");
        assertEquals("Kowhai Kitchen Cafe", app.title());
    }

    @Test
    public void aListingWithoutLovesHoursOrTextsOffersTheLoveButtonAndHidesItsSections() throws Exception {
        signIn();
        int n = 0;
        while (!rowTexts(n).contains("Newmarket Night Market Bar")) n++;
        tap(n, "item_image");
        assertTrue(app.view("button_love").isShown());
        assertTrue(!app.view("container_love").isShown());
        // The love count is made INVISIBLE, not GONE, so the check reads its visibility directly
        // instead of isShown.
        assertEquals(View.INVISIBLE, app.view("container_love_count").getVisibility());
        app.click("toolbar_button_action");
        app.waitIdle();
        // Each empty section must be hidden in the details.
        for (String section : List.of("container_about_us", "container_products", "container_hours")) {
            assertTrue(section, !app.view(section).isShown());
        }
        // The loves list holds a single row, and that row carries the love button tapped below.
        assertEquals(1, rows());
        tap(0, "button_love");
        assertTrue(app.screenTexts().contains("What do you love about Newmarket Night Market Bar?"));
    }

    // The rules the listing screens rest on: a listing's opening hours and loves as parsed.

    @Test
    public void openingHoursReadClosedLateAndTwelveHourTimesAndOneBrokenDayDropsThemAll() throws Exception {
        // Times are minutes after midnight: 90 reads 1:30 am, 1290 reads 9:30 pm (21 h 30), 720
        // reads 12:00 pm and 1440 reads 12:00 am. Day 1 reads Tue, 4 Fri, 5 Sat and 7 Holidays.
        // closed reads Closed, and late replaces the close time with Late.
        LLDataListing listing = new LLDataListing(new JSONObject("{id: 3, opening_times: [{day: 7, closed: true},"
                + " {day: 4, open: 720, late: true}, {day: 1, open: 90, close: 1290}, {day: 5, open: 30, close: 1440}]}"));
        LLDataListing.OpeningTimes[] t = listing.getOpeningTimes();
        // Entries keep the order given and are not sorted by day.
        assertEquals("Holidays Closed|Fri 12:00 pm - Late|Tue 1:30 am - 9:30 pm|Sat 12:30 am - 12:00 am",
                t[0].day + " " + t[0].hours + "|" + t[1].day + " " + t[1].hours + "|" + t[2].day + " " + t[2].hours
                + "|" + t[3].day + " " + t[3].hours);
        // One entry with open but neither close nor late makes getOpeningTimes null for the whole
        // listing, while other fields such as the name still parse.
        listing = new LLDataListing(new JSONObject("{id: 3, name: 'Shop', opening_times: [{day: 0, open: 540}]}"));
        assertNull(listing.getOpeningTimes());
        assertEquals("Shop", listing.getListingName());
    }

    @Test
    public void lovesOfAListingParseTheirAuthorAndPlainTextAndPagingNeedsThreeRecentOnes() throws Exception {
        // A love template whose %d fills its id, given as a string.
        String love = "{id: '%d', name: 'Love', description_html: ' <p>Great <b>scones</b></p> ', published_at: '2020-01-01T00:00:00Z',"
                + " author: {id: 2, display_name: 'Ben Tane', avatar_url: 'http://a/b.png'}}";
        LLDataListing listing = new LLDataListing(new JSONObject("{id: 1, recent_loves: [" + String.format(love, 7) + ", "
                + String.format(love, 8) + "]}"));
        LLDataLove first = listing.getLove(0);
        // The HTML description is reduced to trimmed plain text, and the author's id and display
        // name are copied onto the love.
        assertEquals("7 Great scones 2 Ben Tane", first.id + " " + first.description + " " + first.authorUserId + " " + first.authorName);
        // Index 5, past the two loves, returns a love equal to index 0 rather than null or an
        // error.
        assertEquals(first, listing.getLove(5));
        // Two recent loves are fewer than three, so mCanLoadMore stays false.
        assertFalse(listing.mCanLoadMore);
        // A listing without recent_loves gives null for getLove(0).
        assertNull(new LLDataListing(new JSONObject("{id: 2}")).getLove(0));
        try {
            // Replacing the author object with an unrelated key must make the LLDataLove
            // constructor throw JSONException.
            new LLDataLove(new JSONObject(String.format(love, 9).replaceAll("author: \\{.*\\}", "x: 1")));
            fail("a love without its author");
        } catch (JSONException expected) {
        }
    }
}
