/*
 * Handles GCM push messaging: registering the device, reporting the registration id to the app's
 * server, and turning incoming payloads into system notifications. start first checks for GCM
 * support. If no registration id is stored, it asks GCM for one; if GCM has an id but the server
 * has not confirmed it, it sends the id through register. register attaches the id and the app's
 * build number to the local user's profile update. RegisterCallback sets GCMRegistrar's
 * registered-on-server flag only when that update succeeds with a non-empty id, so any failure
 * leaves the flag clear and the next start retries. onNotification maps a JSON action to an intent
 * and posts it as a notification.
 */
package nz.co.brivetia.android.llt.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.seltavia.android.Util;
import com.google.android.gcm.GCMRegistrar;

import nz.co.brivetia.android.llt.LLLocalSettingsManager;
import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.api.LLApiUpdateProfileRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LLGcmManager {
    private static final String TAG = LLGcmManager.class.getSimpleName();

    public static String getGcmSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }

    public static void start(Context context) {
        Log.d(TAG, "start");

        // Make sure the device has the proper dependencies.
        try {
            GCMRegistrar.checkDevice(context);
        }
        catch (UnsupportedOperationException e) {
            // Returning here skips registration entirely, so start does nothing more on such
            // devices.
            Log.e(TAG, "this device does not have GCM support, notifications will not work");
            return;
        }

        GCMRegistrar.checkManifest(context);

        String regId = GCMRegistrar.getRegistrationId(context);

        // GCMRegistrar reports an unregistered device as an empty string, not null.
        if (regId.equals("")) {
            final String sender = getGcmSenderId();
            Log.d(TAG, "Not registered with GCM, trying to register now for app:" + sender);
            GCMRegistrar.register(context, sender);
        }
        else if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.d(TAG, "Registered with GCM but not with the server, trying to register now");
            if (Util.isDebugBuild(context)) {
                Util.checkUIThread();
            }

            register(context, regId);
        }
        else {
            Log.i(TAG, "device registered as '" + regId + "'");
        }

    }

    protected static void register(Context context, String regId) {
        if (regId == null) {
            Log.e(TAG, "null reg id!");
            return;
        }
        LLLocalSettingsManager localPrefs = LLLocalSettingsManager.sharedManager();

        long id = localPrefs.getLocalUserId();
        // Registration is skipped until a local user id is stored. The server flag stays unset
        // meanwhile, so a later start call tries again.
        if (id <= 0) {
            Log.e(TAG, "no user id set yet");
            return;
        }
        // Stays -1 if the package lookup throws, and -1 is then sent as the build number.
        int buildNum = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            buildNum = pInfo.versionCode;
        }
        catch (Exception e) {
            // no-op, we got to -1 initialized, that's fine
        }

        // An empty id is the unregister case. Passing false keeps the callback from marking the
        // device as registered on the server.
        boolean isRegistered = (regId.length()>0)? true: false;
        LLApiUpdateProfileRequest apiRequest = new LLApiUpdateProfileRequest(context, new RegisterCallback(context, isRegistered), id);
        apiRequest.startRequestWithNotificationInfo(String.valueOf(buildNum), regId);
        Log.i(TAG, "register started for id '" + regId + "'");
    }

    protected static void unregister(Context context, String regId) {
        // Unregistering sends an empty registration id through the same profile update; the regId
        // argument is not used.
        register(context, "");
    }

    public void checkRegistration() {
       Log.e(TAG, "checkRegistration - not implemented");
    }

    /**
     * Every failure callback only logs, so nothing is retried from here. Recovery relies on the
     * next start call finding the server flag still false.
     */
    private static final class RegisterCallback implements LLApiUpdateProfileRequest.LLApiUpdateProfileRequestCallback {
        private boolean mIsRegistered = false; // track whether we unregister or register
        private Context mContext;

        public RegisterCallback(Context context, boolean isRegistered) {
            mContext = context;
            mIsRegistered = isRegistered;
        }

        @Override
        public void onRequestStarted() {
            Log.d(TAG, "onRequestStarted");
        }

        @Override
        public void onRequestEnded() {
            Log.d(TAG, "onRequestEnded");
        }

        @Override
        public void onNetworkNotAvailable() {
            Log.e(TAG, "onNetworkNotAvailable");
        }

        @Override
        public void onNetworkError() {
            Log.e(TAG, "onNetworkError");
        }

        @Override
        public void onApiError(String message) {
            Log.e(TAG, "onApiError:" + message);
        }

        @Override
        public void onInternalError(String message) {
            Log.w(TAG, "onInternalError:" + message);
        }

        @Override
        public void onServerError(String responsePayload) {
            Log.w(TAG, "onServerError:" + responsePayload);
        }

        @Override
        public boolean canHandleCallbacks() {
            return true;
        }

        @Override
        public void onProfileUpdated() {
            // Only mark the device as registered on server when a registration id was sent
            //
            Log.i(TAG, "profile updated successfully; registered with gcm:" + mIsRegistered);
            if (mIsRegistered) GCMRegistrar.setRegisteredOnServer(mContext, true);
        }
    }

    // forces the app to register with LL server next time start() is called
    //
    public static void forceServerRegistration(Context context) {
        // Clearing the flag makes the next start call send the stored id to the server again,
        // while the GCM registration itself is kept.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    // called when a notification has been received.
    public static void onNotification(Context context, String jsonString) throws JSONException {
        Log.i(TAG, "onNotification:" + jsonString);

        JSONObject json = new JSONObject(jsonString);

        Intent notificationIntent = null;

        // If action, title or text is missing, or url for a browser action, getString throws a
        // JSONException that reaches the caller. A missing user id defaults to 0.
        String action = json.getString("action");
        if (action.equals("browser")) {
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(json.getString("url"));
            notificationIntent.setData(uri);

            Log.d(TAG, "have a browser notification with uri '" + uri + "'");
        }
        else if (action.equals("home")) {
            notificationIntent = new Intent(context, LLMainActivity.class);
            notificationIntent.putExtra("screen", "home");
        }
        else if (action.equals("store")) {
            notificationIntent = new Intent(context, LLMainActivity.class);
            notificationIntent.putExtra("screen", "store");
        }
        else if (action.equals("user")) {
            notificationIntent = new Intent(context, LLMainActivity.class);
            notificationIntent.putExtra("screen", "user");
            notificationIntent.putExtra("id", json.optLong("id", 0));
        }

        // An unknown action posts nothing, and title and text are only read for known actions.
        if (notificationIntent == null) {
            Log.e(TAG, "Unsupported action received: '"+ action +"'");
        }
        else {
            String title = json.getString("title");
            String body = json.getString("text");

            // The icon is looked up by resource name, and getIdentifier returns 0 when no such
            // resource exists.
            int icon = context.getResources().getIdentifier("drawable/icon_notification", null, context.getPackageName());
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(icon, body, when);

            // CLEAR_TOP together with SINGLE_TOP makes a running main activity receive the intent
            // instead of stacking a new copy. The same flags are also set on the browser intent.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the
            // extras held by the previous pending intent.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, title, body, intent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The fixed id 0 makes every notification replace the one before it, so only the
            // latest one is shown.
            notificationManager.notify(0, notification);

        }

    }

}
