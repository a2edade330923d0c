/*
 * Runs the signed-in app through the people features: writing a love with a picture, profiles and
 * follow state, follower and following lists, a user's loves, profile edit with its checks, and
 * settings. Each test checks the screens and, through direct HTTP calls, what the server stored.
 * setUp signs in fresh for every test. tearDown clears ApiRequest's static debug flag, which the
 * settings test turns on, before stopping the driver, so the flag does not carry into the next
 * test. The helpers build row views from the list adapter, read and dismiss the latest
 * AlertDialog, and look up strings and views by resource name through the activity.
 */
package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.seltavia.android.net.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Loves and people, run from the app's start against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LLPeopleJobsTest {

    private LLAppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new LLAppDriver().start().signIn("anna@example.com", "anna1234");
    }

    @After
    public void tearDown() {
        ApiRequest.sDebugEnabled = false;
        app.stop();
    }

    // Love mode -> a listing with no loves -> empty text is refused; text plus a camera picture
    // is uploaded and shows as the listing's first love.
    @Test
    public void writeLoveWithPicture() throws Exception {
        app.click("slidingmenu_item_love");
        // Row 3 in love mode is the listing with no loves. The name check makes sure the test acts
        // on that listing.
        String listing = rowText("list_view", 3, "item_title");
        assertEquals("Newmarket Night Market Bar", listing);
        app.row("list_view", 3, "item_search_container");
        assertTrue(app.title(), app.title().startsWith("What do you love"));
        // Uploading with empty text is refused by a dialog whose message is the error_empty_love
        // string. The dialog is closed before going on.
        app.click("button_upload");
        assertEquals(string("error_empty_love"), dialogMessage());
        dismissDialog();

        app.click("button_add_picture");
        // The picture button starts a chooser for a result. Answering that intent with a 1600x1200
        // bitmap under data gives the app a picture as a camera result would.
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The text holds a non-ASCII letter, so its round trip through upload and display is
        // checked too.
        app.type("edit", "Great flat whites, ngā mihi").click("toolbar_button_action");
        // The upload finishes later, so the test polls until a toast appears before reading the
        // screen.
        app.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Thank you for sharing what you love", ShadowToast.getTextOfLatestToast());
        assertEquals(listing, app.title());
        // The new love is row 0 of the listing's loves, marked as just now.
        assertEquals("Anna Walker", rowText("list_view", 0, "item_love_who"));
        assertEquals("just now", rowText("list_view", 0, "item_love_when"));
        assertEquals("Great flat whites, ngā mihi", rowText("list_view", 0, "item_love_text"));
        // The server's newest love for user 1 carries the image. Its large version decodes 1000
        // pixels wide against the 1600 sent.
        JSONObject love = api("GET", "/users/1/loves.json").getJSONArray("results").getJSONObject(0);
        String url = love.getJSONObject("image").getString("large_url");
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(1000, android.graphics.BitmapFactory.decodeStream(in).getWidth());
        }

        // The system may recreate the activity while the camera is in front: the app starts again
        // on Home rather than failing on the Love screen, which it cannot restore.
        app.click("slidingmenu_item_love").row("list_view", 3, "item_search_container").click("button_add_picture");
        // recreate rebuilds the activity. app.activity must then point at the new instance, or
        // later lookups would read the old one.
        app.controller.recreate();
        app.activity = app.controller.get();
        app.waitIdle();
        assertEquals("Everything Nearby", app.title());
    }

    // Own profile from the menu (Edit); a love's author's profile: Unfollow, then Follow.
    @Test
    public void profileFollowUnfollow() throws Exception {
        // The menu's user name opens one's own profile, whose toolbar offers Edit instead of
        // Follow.
        app.click("local_user_name");
        assertEquals("Anna Walker's Profile", app.title());
        assertEquals("Edit", toolbarText());
        assertEquals("3", text("text_followers"));
        assertEquals("2", text("text_following"));

        // Action id 0 is sent instead of IME_ACTION_SEARCH, and the search still runs.
        app.click("slidingmenu_item_search").type("search_term", "tailor").editorAction("search_term", 0);
        app.row("list_view", 0, "item_search_container");
        assertEquals("Chloe Ngata", rowText("list_view", 0, "item_love_who"));
        // Tapping the love row as a whole opens its author's profile.
        app.row("list_view", 0, null);
        assertEquals("Chloe Ngata's Profile", app.title());
        assertEquals("1", text("text_followers"));
        assertEquals("Unfollow", toolbarText());
        // Each toolbar tap toggles follow state, and the server's current_user_state is read after
        // it, so the label and the stored state must agree.
        app.click("toolbar_button_action");
        assertEquals("Follow", toolbarText());
        assertFalse(api("GET", "/users/3.json").getJSONObject("current_user_state").getBoolean("following"));
        app.click("toolbar_button_action");
        assertEquals("Unfollow", toolbarText());
        assertTrue(api("GET", "/users/3.json").getJSONObject("current_user_state").getBoolean("following"));
    }

    // Followers and following lists; Follow/Unfollow on a row; a row opens that profile.
    @Test
    public void followersAndFollowingLists() throws Exception {
        app.click("local_user_name").click("button_following");
        assertEquals("Anna Walker Following", app.title());
        assertEquals("Ben Tane", rowText("list_view", 0, "text_name"));
        assertEquals("Unfollow", rowText("list_view", 0, "button_action"));
        // The row's button unfollows in place. The server then lists one followed user, one fewer
        // than the 2 shown on the profile.
        app.row("list_view", 0, "button_action");
        assertEquals("Follow", rowText("list_view", 0, "button_action"));
        assertEquals(1, api("GET", "/users/1/following.json").getJSONArray("results").length());

        // back returns the driver, so the follower list can be opened in the same chain.
        app.back().click("button_followers");
        assertEquals("Anna Walker's Followers", app.title());
        assertEquals("Dan Moore", rowText("list_view", 2, "text_name"));
        assertEquals("Follow", rowText("list_view", 2, "button_action"));
        // Following this follower flips its button to Unfollow. Opening the row's profile then
        // shows Unfollow and a follower count of 1.
        app.row("list_view", 2, "button_action");
        assertEquals("Unfollow", rowText("list_view", 2, "button_action"));
        app.row("list_view", 2, "item_container");
        assertEquals("Dan Moore's Profile", app.title());
        assertEquals("Unfollow", toolbarText());
        assertEquals("1", text("text_followers"));
    }

    // A user's loves, paged; a row opens that listing's details.
    @Test
    public void userLovesOpenListing() throws Exception {
        app.click("local_user_name").click("button_loves");
        assertEquals("Anna Walker's Loves", app.title());
        // The expected listing name comes from the server's first love, so the test does not
        // hard-code which listing it is.
        JSONArray loves = api("GET", "/users/1/loves.json").getJSONArray("results");
        String listing = loves.getJSONObject(0).getJSONObject("listing").getString("name");
        // The who text keeps a trailing space, and the listing name sits in its own view.
        assertEquals("Anna Walker loved ", rowText("list_view", 0, "item_love_who"));
        assertEquals(listing, rowText("list_view", 0, "item_love_what"));
        // Paged as listing loves are: 10 rows, then 12 after load more.
        assertEquals(10, rows("list_view"));
        app.click("button_load_more");
        assertEquals(12, rows("list_view"));
        app.row("list_view", 0, "item_container");
        assertEquals(listing, app.title());
    }

    // Edit the profile with a new avatar; the server keeps it.
    @Test
    public void editProfile() throws Exception {
        // On one's own profile the toolbar action is Edit, which opens the edit screen.
        app.click("local_user_name").click("toolbar_button_action");
        assertEquals("Edit Profile", app.title());
        assertEquals("anna@example.com", text("edit_email"));
        app.click("button_change_picture");
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        // An 80x80 bitmap returned for the chooser becomes the new avatar.
        Bitmap photo = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The server's display name joins the new first name to the unchanged last name.
        app.type("edit_first_name", "Āni").type("edit_password", "secret99").type("edit_password_confirm", "secret99");
        app.click("button_submit");
        app.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("update successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Walker's Profile", app.title());
        JSONObject me = api("GET", "/users/1.json");
        assertEquals("Āni Walker", me.getString("display_name"));
        // The server stores the avatar as JPEG, so its URL ends in .jpg.
        assertTrue(me.getString("avatar_url"), me.getString("avatar_url").endsWith(".jpg"));
    }

    // Profile edit rules: each check stops the submit with its own message, in order; the server's refusal is shown.
    @Test
    public void editProfileValidation() throws Exception {
        app.click("local_user_name").click("toolbar_button_action");
        // Each case is first name, last name, email, password, confirmation and the expected
        // error's string name. Each row breaks one rule while every earlier check passes, so the
        // list also fixes the order of the checks. A single space counts as an empty name, an
        // email without @ is invalid, 3 characters are too short, and empty password fields pass.
        String[][] cases = {
            {" ", "Walker", "anna@example.com", "", "", "error_empty_first_name"},
            {"Anna", "", "anna@example.com", "", "", "error_empty_last_name"},
            {"Anna", "Walker", "", "", "", "error_empty_email"},
            {"Anna", "Walker", "anna.example.com", "", "", "error_invalid_email"},
            {"Anna", "Walker", "anna@example.com", "abc", "abc", "error_pass_too_short"},
            {"Anna", "Walker", "anna@example.com", "abcdef", "", "error_pass_do_not_match"},
        };
        for (String[] c : cases) {
            app.type("edit_first_name", c[0]).type("edit_last_name", c[1]).type("edit_email", c[2])
                    .type("edit_password", c[3]).type("edit_password_confirm", c[4]).click("button_submit");
            // The string name is the assertion message, so a failure names its case.
            assertEquals(c[5], string(c[5]), dialogMessage());
            dismissDialog();
        }
        // The last case typed abcdef, yet the field is empty here, so a refused submit clears the
        // password.
        assertEquals("", text("edit_password"));
        // An email another user holds passes the local checks. The server refuses it, the message
        // appears in a dialog, the screen stays open and the stored email is unchanged.
        app.type("edit_email", "ben@example.com").click("button_submit");
        // The server's answer comes later, so the test waits until a dialog is showing.
        app.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The email ben@example.com has already been taken.", dialogMessage());
        assertEquals("Edit Profile", app.title());
        assertEquals("anna@example.com", api("GET", "/users/1.json").getString("email"));
    }

    // Toggles come from the profile, Submit saves them and the debug flag; version and push id shown.
    @Test
    public void settingsLoadAndSave() throws Exception {
        app.click("slidingmenu_item_settings");
        assertEquals("Settings", app.title());
        // The starting toggle states come from the profile held on the server.
        assertTrue(checkBox("toggle_notification_comments").isChecked());
        assertFalse(checkBox("toggle_notification_following_love_activity").isChecked());
        assertFalse(checkBox("toggle_email_market_by_brivetia").isChecked());
        assertTrue(text("version_text").length() > 0);
        // The GCM id shown is the one registered at start, and it must not be empty.
        assertEquals(GCMRegistrar.getRegistrationId(app.activity), text("settings_gcm_id"));
        assertFalse(text("settings_gcm_id").isEmpty());

        checkBox("toggle_notification_comments").setChecked(false);
        checkBox("toggle_email_market_by_brivetia").setChecked(true);
        // The debug toggle sets ApiRequest.sDebugEnabled on submit, and tearDown resets it.
        checkBox("toggle_uat_debug_requests").setChecked(true);
        app.click("button_submit");
        app.until(() -> "Settings Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiRequest.sDebugEnabled);

        // Reopening settings shows the saved states, and emails_whats_on, never touched, stays
        // checked.
        app.click("slidingmenu_item_settings");
        assertTrue(checkBox("toggle_uat_debug_requests").isChecked());
        assertFalse(checkBox("toggle_notification_comments").isChecked());
        assertTrue(checkBox("toggle_email_market_by_brivetia").isChecked());
        assertTrue(checkBox("toggle_emails_whats_on").isChecked());
    }

    //=======================================
    // Helpers
    //=======================================
    private String string(String name) {
        // Resolves a string by its resource name through the activity's getResourceId.
        return app.activity.getString(app.activity.getResourceId("string/" + name));
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private CheckBox checkBox(String id) {
        return (CheckBox) app.view(id);
    }

    private String toolbarText() {
        return text("toolbarButtonText");
    }

    private ListView list(String id) {
        return ((PullToRefreshListView) app.view(id)).getRefreshableView();
    }

    private int rows(String id) {
        // Counts only the app's own rows, leaving out header and footer views.
        return ((android.widget.HeaderViewListAdapter) list(id).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Row n's child view (the row itself for null), as the list's adapter makes it, with its click routing. */
    private View rowChild(String listId, int n, String childId) {
        AdapterView<?> list = list(listId);
        // This adapter includes headers, so n is shifted by the header count to reach data row n.
        int pos = n + ((ListView) list).getHeaderViewsCount();
        // The row is built fresh with the list as its parent, so it carries the listeners the
        // adapter sets, whether or not it is on screen.
        View row = list.getAdapter().getView(pos, null, list);
        View child = childId == null ? row : row.findViewById(app.activity.getResourceId("id/" + childId));
        // Fails with the child id as the message when the row has no such view.
        assertNotNull(childId, child);
        return child;
    }

    private String rowText(String listId, int n, String childId) {
        return ((TextView) rowChild(listId, n, childId)).getText().toString();
    }

    private String dialogMessage() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so an earlier dismissed dialog is not read again.
        assertTrue("no dialog", d != null && d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Presses the negative button of the latest dialog, as the error dialogs here offer, then
     * waits for idle.
     */
    private void dismissDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.waitIdle();
    }

    /** Asks the server directly, with the token the app stored at sign-in. */
    private JSONObject api(String method, String path) throws Exception {
        // Calls the server outside the app with the token local settings kept from sign-in, so the
        // checks see stored state, not the screen.
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + LLLocalSettingsManager.sharedManager().getAuthToken());
        // The \A delimiter makes Scanner.next return the whole body as one token. An error status
        // makes getInputStream throw, failing the test.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }
}
