package nz.co.brivetia.android.llt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.brivetia.android.llt.fragments.LLFragmentAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Account jobs, run from the app's start against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LLAccountJobsTest {

    private static final String WRONG_PAIR = "Looks like your email or password is wrong. Please check them and try again.";

    private LLAppDriver app;
    private LLLocalSettingsManager settings;

    @Before
    public void setUp() throws Exception {
        app = new LLAppDriver();
        settings = LLLocalSettingsManager.sharedManager();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    // Each form error in turn (the dialog puts the keyboard on the field at fault), the server's
    // 400 for a wrong pair through the password's editor action, then Home with the user's name.
    @Test
    public void logInWithEmail() {
        app.start().click("btn_signin");
        assertEquals(string("error_empty_email"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(app.view("edit_email").hasFocus());
        app.type("edit_email", "anna.example.com").click("btn_signin");
        assertEquals(string("error_invalid_email"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_email", " anna@example.com ").type("edit_password", "   ").click("btn_signin");
        assertEquals(string("error_empty_pass"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(app.view("edit_password").hasFocus());
        app.type("edit_password", "anna123").editorAction("edit_password", EditorInfo.IME_ACTION_DONE);
        assertEquals(WRONG_PAIR, closeDialog(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(settings.isUserLoggedIn());

        app.type("edit_password", "anna1234").click("btn_signin");
        assertHome("Anna Walker");
        assertEquals(1, settings.getLocalUserId());
    }

    // Each form error in turn, the server's message for a taken email, then a new account.
    @Test
    public void signUp() {
        app.start().click("btn_new_user");
        assertEquals(string("title_signup"), app.title());
        app.click("btn_create_account");
        assertEquals(string("error_empty_first_name"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_first_name", "Eve").click("btn_create_account");
        assertEquals(string("error_empty_last_name"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_last_name", "Rātā").click("btn_create_account");
        assertEquals(string("error_empty_email"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_email", "eve@example").click("btn_create_account");
        assertEquals(string("error_invalid_email"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_email", "anna@example.com").click("btn_create_account");
        assertEquals(string("error_empty_pass"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_password", "eve12").type("edit_password_confirm", "eve12").click("btn_create_account");
        assertEquals(string("error_pass_too_short"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("", text("edit_password_confirm"));
        app.type("edit_password", "eve12345").type("edit_password_confirm", "eve12346").click("btn_create_account");
        assertEquals(string("error_pass_do_not_match"), closeDialog(DialogInterface.BUTTON_NEGATIVE));
        app.type("edit_password", "eve12345").type("edit_password_confirm", "eve12345")
                .editorAction("edit_password_confirm", EditorInfo.IME_ACTION_DONE);
        assertTrue(closeDialog(DialogInterface.BUTTON_NEGATIVE).contains("anna@example.com"));

        app.type("edit_email", "eve@example.com").click("btn_create_account");
        assertHome("Eve Rātā");
        assertEquals(5, settings.getLocalUserId());
    }

    // The Facebook session's token is swapped for an app token; Signup offers it too.
    @Test
    public void logInWithFacebook() {
        app.start().click("btn_new_user").click("btn_facebook");
        assertHome("Facebook Friend 2");
    }

    // Without a Twitter server, signpost's request token step fails with an error dialog and
    // Login stays; a redirect back to the app (from the browser that a Login link opens) then
    // fails the access token step with another.
    @Test
    public void twitterWithoutServerFailsGracefully() {
        app.start().click("btn_twitter");
        assertTrue(closeDialog(DialogInterface.BUTTON_NEGATIVE).length() > 0);
        assertEquals(string("title_login"), app.title());
        app.click("link_terms_of_use");
        WebView web = (WebView) app.view("web_browser");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nz.co.brivetia.android://twitter_oauth?oauth_verifier=v");
        app.waitIdle();
        assertEquals(string("title_login"), app.title());
        assertTrue(closeDialog(DialogInterface.BUTTON_NEGATIVE).length() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.isUserLoggedIn());
    }

    // A known Twitter token pair logs its user in.
    @Test
    public void twitterKnownAccount() throws Exception {
        app.start();
        twitterTokens("tw-token-chloe", "tw-secret-chloe");
        assertHome("Chloe Ngata");
    }

    // A new pair needs an email: a taken one gets the notice, a new one makes the account.
    @Test
    public void twitterAsksForEmail() throws Exception {
        app.start();
        twitterTokens("tw-token-new", "tw-secret-new");
        typeInDialog("anna@example.com");
        assertTrue(closeDialog(DialogInterface.BUTTON_POSITIVE).contains("already exists"));
        assertFalse(settings.isUserLoggedIn());

        twitterTokens("tw-token-new", "tw-secret-new");
        typeInDialog("newbird@example.com");
        assertHome("newbird");
    }

    // An account that waits for its confirmation gets the notice and stays logged out.
    @Test
    public void twitterConfirmationRequired() throws Exception {
        app.start();
        twitterTokens("tw-token-pending", "tw-secret-pending");
        assertTrue(closeDialog(DialogInterface.BUTTON_POSITIVE).contains("confirm"));
        assertEquals(string("title_login"), app.title());
        assertFalse(settings.isUserLoggedIn());
    }

    // Log out from the menu clears the token and user and shows Login; back asks to leave.
    @Test
    public void logOut() {
        signIn();
        app.click("slidingmenu_item_logout");
        assertEquals(string("title_login"), app.title());
        assertFalse(settings.isUserLoggedIn());
        assertEquals(-1, settings.getLocalUserId());
        assertNull(settings.getLocalUserName());
        app.back();
        assertEquals("Are you sure you want to exit?", app.dialogText().split(" \\| ")[0]);
    }

    // The options menu's api url dialog shows the stored URL; Ok stores the typed one, and
    // the next request goes there.
    @Test
    public void apiUrlFromOptionsMenu() {
        settings.setApiBaseUrl("http://127.0.0.1:1");
        app.start();
        shadowOf(app.activity).clickMenuItem(app.activity.getResourceId("id/menu_api_url"));
        EditText input = dialogEdit();
        assertEquals("http://127.0.0.1:1", input.getText().toString());
        input.setText(app.server.getBaseUrl());
        closeDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.server.getBaseUrl(), settings.getApiBaseUrl());
        signIn();
        assertHome("Anna Walker");
    }

    // Terms from the menu, and each link on Login and Signup, load in the web browser screen
    // with the app's user agent.
    @Test
    public void termsPrivacyAndForgotPassword() {
        signIn();
        app.click("slidingmenu_item_terms");
        assertBrowser(string("link_terms_of_use"), "/web-mobile-terms-of-use?mobile_app=true");
        app.click("slidingmenu_item_logout").click("link_forgot_password");
        assertBrowser(string("title_forgot_password"), "/account/password/new");
        app.back().click("link_terms_of_use");
        assertBrowser(string("title_terms_of_use"), "/web-mobile-terms-of-use?mobile_app=true");
        app.back().click("link_privacy_policy");
        assertBrowser(string("title_privacy_policy"), "/privacy-security-policy");
        app.back().click("btn_new_user").click("link_terms_of_use");
        assertBrowser(string("title_terms_of_use"), "/web-mobile-terms-of-use?mobile_app=true");
        app.back().click("link_privacy_policy");
        assertBrowser(string("title_privacy_policy"), "/privacy-security-policy");
        app.back();
        assertEquals(string("title_signup"), app.title());
    }

    private void signIn() {
        if (app.activity == null) app.start();
        app.type("edit_email", "anna@example.com").type("edit_password", "anna1234").click("btn_signin");
    }

    private void assertHome(String userName) {
        app.waitIdle();
        assertTrue(app.title(), app.activity.getSupportFragmentManager().findFragmentByTag("HOME") != null
                && app.activity.getSupportFragmentManager().findFragmentByTag("HOME").isVisible());
        assertEquals(userName, ((TextView) app.view("local_user_name")).getText().toString());
        assertEquals(userName, settings.getLocalUserName());
        assertTrue(settings.isUserLoggedIn());
    }

    private void assertBrowser(String title, String urlEnd) {
        assertEquals(title, app.title());
        WebView web = (WebView) app.view("web_browser");
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(urlEnd));
        assertEquals("Brivetia Mobile App (android, 1.0 build 1)", web.getSettings().getUserAgentString());
    }

    /** Calls the fragment's method that the Twitter OAuth flow calls with the access token. */
    private void twitterTokens(String token, String secret) throws Exception {
        Object login = app.activity.getSupportFragmentManager().findFragmentByTag("LOGIN");
        Method m = LLFragmentAuth.class.getDeclaredMethod("onTwitterTokenAvailable", String.class, String.class);
        m.setAccessible(true);
        m.invoke(login, token, secret);
        app.waitIdle();
    }

    private void typeInDialog(String text) {
        dialogEdit().setText(text);
        closeDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private EditText dialogEdit() {
        return findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The message of the alert showing, after pressing its given button; null when none shows. */
    private String closeDialog(int button) {
        app.waitIdle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = (TextView) d.findViewById(android.R.id.message);
        String text = message == null ? "" : message.getText().toString();
        Button b = d.getButton(button);
        b.performClick();
        app.waitIdle();
        return text;
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private String string(String name) {
        return app.activity.getString(app.activity.getResourceId("string/" + name));
    }
}
