/*
 * Shows the user's notification and email preferences plus test-server controls, loading the
 * profile from the server each time the screen resumes and sending the checkbox states back on
 * submit. onResume starts a profile request whose callback, onUserProfile, fills the checkboxes.
 * onSubmit sends an update request whose callback, onProfileUpdated, confirms the change and
 * returns home. The toolbar button and the in-layout submit button both lead to onSubmit. The API
 * debug flag is a static shared by all requests and is changed locally, not through the server.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.android.Util;
import com.seltavia.android.net.ApiRequest;
import com.google.android.gcm.GCMRegistrar;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.api.LLApiUpdateProfileRequest;
import nz.co.brivetia.android.llt.api.LLApiUserProfileRequest;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

public class LLFragmentSettings extends LLBaseFragment implements LLApiUserProfileRequest.LLApiUserProfileRequestCallback, LLApiUpdateProfileRequest.LLApiUpdateProfileRequestCallback {
    
    // Checkboxes
    private CheckBox mNotificationComments;
    private CheckBox mNotificationFollowsYou;
    private CheckBox mNotificationFollowingActivity;
    private CheckBox mEmailBrivetia;
    private CheckBox mEmailMarketBrivetia;
    private CheckBox mEmailWhatsOn;
    
    /**
     * Mirrors the static ApiRequest.sDebugEnabled rather than a value from the profile.
     */
    private CheckBox mUATDebugApiCall;
    
    /**
     * Filled with the API base URL, obtained by asking for the URL of an empty endpoint.
     */
    private EditText mUATAPIServerUrl;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.setTitle("Settings");
        mActivity.enableMenu();
        // The toolbar button duplicates the layout's submit button; both call onSubmit.
        mActivity.setToolbarButton("Submit", 0);
        mActivity.setToolbarButtonAction(new Runnable() {
            @Override
            public void run() {
                onSubmit();
            }
        });

        final View view = inflater.inflate(getLayoutId("fragment_settings"), container, false);

        final View submitButton = view.findViewById(getViewId("button_submit"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        mNotificationComments = (CheckBox)view.findViewById(getViewId("toggle_notification_comments"));
        mNotificationFollowsYou = (CheckBox)view.findViewById(getViewId("toggle_notification_follows_you"));
        mNotificationFollowingActivity = (CheckBox)view.findViewById(getViewId("toggle_notification_following_love_activity"));
        mEmailBrivetia = (CheckBox)view.findViewById(getViewId("toggle_emails_brivetia"));
        mEmailMarketBrivetia = (CheckBox)view.findViewById(getViewId("toggle_email_market_by_brivetia"));
        mEmailWhatsOn = (CheckBox)view.findViewById(getViewId("toggle_emails_whats_on"));
        
        mUATDebugApiCall = (CheckBox)view.findViewById(getViewId("toggle_uat_debug_requests"));
        mUATAPIServerUrl = (EditText)view.findViewById(getViewId("settings_uat_server"));
        
        // version text
        TextView versionText = (TextView)view.findViewById(getViewId("version_text"));
        // Version and push registration id are read once when the view is created and are not
        // refreshed on resume.
        versionText.setText(Util.getVersionInfo(mActivity));
        
        // gcm id
        EditText gcmIdEdit = (EditText)view.findViewById(getViewId("settings_gcm_id"));
        gcmIdEdit.setText(GCMRegistrar.getRegistrationId(mActivity));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request the user's profile
        LLApiUserProfileRequest req = new LLApiUserProfileRequest(mActivity, this);
        // Runs on every resume, so any unsubmitted checkbox changes are replaced by the server's
        // values when the reply arrives.
        req.startRequestForUserId(LLLocalSettingsManager.sharedManager().getLocalUserId());
    }

    @Override
    public void onUserProfile(LLDataUserProfile profile) {
        // populate toggles with the settings
        mNotificationComments.setChecked(profile.isNotificationCommentsEnabled());
        mNotificationFollowsYou.setChecked(profile.isNotificationFollowsYouEnabled());
        mNotificationFollowingActivity.setChecked(profile.isNotificationFollowingActivityEnabled());
        mEmailBrivetia.setChecked(profile.isEmailBrivetiaEnabled());
        mEmailMarketBrivetia.setChecked(profile.isEmailMarketEnabled());
        mEmailWhatsOn.setChecked(profile.isEmailWhatsOnEnabled());
        
        // uat stuff
        mUATDebugApiCall.setChecked(ApiRequest.sDebugEnabled);
        mUATAPIServerUrl.setText(LLUtil.getApiUrlForEndpoint(""));
    }

    @Override
    public void onProfileUpdated() {
        Toast.makeText(mActivity, "Settings Updated", Toast.LENGTH_LONG).show();
        // Runs only after the server accepts the update, and on that success the user leaves the
        // settings screen.
        mActivity.navigateToScreen(LLMainActivity.Screen.HOME);
    }

    protected void onSubmit() {
        // update ApiRequest
        ApiRequest.sDebugEnabled = mUATDebugApiCall.isChecked();
        
        // Send off profile update request
        LLApiUpdateProfileRequest req = new LLApiUpdateProfileRequest(mActivity, this, LLLocalSettingsManager.sharedManager().getLocalUserId());
        // Server option names differ from the checkbox names: following activity goes to
        // "notify_of_raves", the Brivetia email to "email_opt_in_business", and the market email
        // to "email_opt_in_store".
        req.setOption("notify_on_comments", mNotificationComments.isChecked());
        req.setOption("notify_of_follows", mNotificationFollowsYou.isChecked());
        req.setOption("notify_of_raves", mNotificationFollowingActivity.isChecked());
        req.setOption("email_opt_in_business", mEmailBrivetia.isChecked());
        req.setOption("email_opt_in_whats_on", mEmailWhatsOn.isChecked());
        req.setOption("email_opt_in_store", mEmailMarketBrivetia.isChecked());
        // All six options are sent on each submit, not only those that changed.
        req.startRequest();
    }
}
