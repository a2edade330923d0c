// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no registry
// serves here. An IntentService that stores or clears the registration id (see GCMRegistrar) and hands
// registrations, unregistrations, errors and messages to the app's subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = GCMBaseIntentService.class.getSimpleName();

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + java.util.Arrays.toString(senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "onHandleIntent:" + action);
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(this, regId);
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                String oldRegId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldRegId);
            } else {
                onError(this, error);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(this, intent);
        } else {
            Log.w(TAG, "unknown action:" + action);
        }
    }
}
