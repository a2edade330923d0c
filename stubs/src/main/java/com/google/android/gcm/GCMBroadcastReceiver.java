// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which no registry
// serves here. It hands every GCM intent it receives to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, "onReceive:" + intent.getAction() + " -> " + className);
        intent.setClassName(context, className);
        context.startService(intent);
    }

    /** The intent service that handles the intents; by default the app package + ".GCMIntentService". */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
