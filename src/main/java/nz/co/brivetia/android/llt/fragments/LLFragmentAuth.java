/*
 * Turns a Facebook or Twitter token into a signed-in session. The token starts an auth request; on
 * success the auth token is stored, the user profile is fetched and stored, then settings are
 * requested and push registration is forced and started, and onSettings finally moves to the home
 * screen. getLoginTask maps an auth error reply to a Runnable for the cases that need the user: an
 * email prompt, whose answer resends the Twitter token with that email, or a plain notice. The
 * Twitter token and secret are kept so that retry can reuse them.
 */
package nz.co.brivetia.android.llt.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.R;
import nz.co.brivetia.android.llt.api.LLApiAuthRequest;
import nz.co.brivetia.android.llt.api.LLApiSettingsRequest;
import nz.co.brivetia.android.llt.api.LLApiUserProfileRequest;
import nz.co.brivetia.android.llt.data.LLDataSettings;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;
import nz.co.brivetia.android.llt.gcm.LLGcmManager;

import org.json.JSONObject;

import java.util.Locale;

public class LLFragmentAuth extends LLFragmentSocialAuth implements LLApiAuthRequest.LLApiAuthRequestCallback, LLApiSettingsRequest.LLApiSettingsRequestCallback, LLApiUserProfileRequest.LLApiUserProfileRequestCallback {
    /**
     * Saved in onTwitterTokenAvailable and read by the email retry, so they must be set before
     * twitterEmailNeeded runs.
     */
    private String mTwitterToken;
    private String mTwitterSecret;

    /**
     * Names match the reply's "error" field after upper-casing, e.g. "email_blank" becomes
     * EMAIL_BLANK.
     */
    private enum AuthError {
        EMAIL_BLANK,
        EMAIL_EXISTS,
        CONFIRMATION_REQUIRED
    }

    /**
     * Both "error" and "error_description" must exist, or getString throws JSONException to the
     * caller. A known error gives a Runnable to run later; an unknown one makes valueOf throw
     * IllegalArgumentException, which is reported through onServerError, and null is returned.
     */
    public Runnable getLoginTask(JSONObject reply) throws Exception {
        String error = reply.getString("error");
        final String description = reply.getString("error_description");
        try {
            // Locale.US keeps upper-casing independent of the device locale.
            switch (AuthError.valueOf(error.toUpperCase(Locale.US))) {
                case EMAIL_BLANK:
                    return new Runnable() {
                        public void run() {
                            onEmailAddressRequiredForTwitter(description);
                        }
                    };

                // Both cases only need to inform the user, so they share one Runnable.
                case EMAIL_EXISTS:
                case CONFIRMATION_REQUIRED:
                    return new Runnable() {
                        public void run() {
                            hideLoading();
                            twitterNotification(description);
                        }
                    };
            }
        } catch (IllegalArgumentException e) {
            onServerError(String.format("%s [%s]", getString(R.string.error_server_unexpected_response), e.getLocalizedMessage()));
        }
        return null;
    }

    public void onEmailAddressRequiredForTwitter(String errorDescription) {
        hideLoading();
        twitterEmailNeeded(errorDescription);
    }

    public void onLoginSuccessful(long userId, String token) {
        // Store the access token before requesting the user profile
        LLLocalSettingsManager.sharedManager().setAuthToken(token);

        // This fragment is the callback, so a returned profile continues the chain in
        // onUserProfile.
        LLApiUserProfileRequest req = new LLApiUserProfileRequest(mActivity, this);
        req.startRequestForUserId(userId);
    }

    public void onUserProfile(LLDataUserProfile user) {
        LLLocalSettingsManager.sharedManager().setUserInfo(user.id, user.displayName, user.avatarImageUrl);

        // The settings request and push setup start together; the loading dialog stays up until
        // onSettings.
        LLApiSettingsRequest req = new LLApiSettingsRequest(mActivity, this);
        req.startRequest();

        LLGcmManager.forceServerRegistration(mActivity);
        LLGcmManager.start(mActivity);
    }

    public void onSettings(LLDataSettings settings) {
        LLLocalSettingsManager.sharedManager().setSettings(settings);

        // The loading dialog shown when the token arrived is hidden only here, at the end of the
        // chain, before going home.
        hideLoading();
        mActivity.refreshLocalUserInfo();
        mActivity.navigateToScreen(LLMainActivity.Screen.HOME);
    }

    /** Social auth callbacks ---------------------------------------------------------------- **/

    protected void onFacebookTokenAvailable(String accessToken) {
        showLoading();
        LLApiAuthRequest req = new LLApiAuthRequest(mActivity, this);
        req.startRequestWithFacebookToken(accessToken);
    }

    protected void onTwitterTokenAvailable(String token, String secret) {
        mTwitterToken = token;
        mTwitterSecret = secret;

        showLoading();
        LLApiAuthRequest req = new LLApiAuthRequest(mActivity, this);
        req.startRequestWithTwitterToken(token, secret);
    }

    /**
     * Twitter authentication needs an email address -
     * Ask user for an email address
     */
    private void twitterEmailNeeded(String errorDescription) {
        // Single-line field in the dialog; the OK handler trims it and sends nothing for an empty
        // value.
        final EditText input = new EditText(mActivity);
        input.setSingleLine();

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setView(input);
        alert.setMessage(errorDescription);
        alert.setPositiveButton(getStringById("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String email = input.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    return;
                }
                // Resends the saved token and secret plus the email, with this fragment as
                // callback so success follows the normal login chain.
                LLApiAuthRequest req = new LLApiAuthRequest(mActivity, LLFragmentAuth.this);
                req.startRequestWithTwitterToken(mTwitterToken, mTwitterSecret, email);
            }
        });

        alert.show();
        // Asks the activity to show the keyboard for the field once the dialog is up.
        mActivity.showKeyboard(input);
    }

    /**
     * Email address already in use or account requires confirmation -
     * Show a notification
     */
    private void twitterNotification(String errorDescription) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setMessage(errorDescription);
        // Empty listener, so OK only closes the dialog.
        alert.setPositiveButton(getStringById("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }
}
