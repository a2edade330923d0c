// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry serves here.
// The push service is not here: the registration id and the "registered on server" flag live in
// SharedPreferences, and register() makes a random id and hands it to the app's own GCM receiver the way
// the service would, as a REGISTRATION broadcast.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = GCMRegistrar.class.getSimpleName();

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    /** Suffix of the app's own permission that a receiver must hold to get its GCM broadcasts. */
    static final String PERMISSION_C2D_MESSAGE = ".permission.C2D_MESSAGE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException on a device too old for push messages. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException when the manifest declares no GCMBroadcastReceiver. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                try {
                    if (GCMBroadcastReceiver.class.isAssignableFrom(Class.forName(receiver.name))) {
                        Log.d(TAG, "found GCM receiver " + receiver.name);
                        return;
                    }
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "receiver class not found: " + receiver.name);
                }
            }
        }
        throw new IllegalStateException("No GCMBroadcastReceiver declared for package " + packageName);
    }

    /** Asks for a registration id; it arrives later at the app's GCM intent service. */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        Log.i(TAG, "register senders:" + java.util.Arrays.toString(senderIds) + " id:" + regId);
        Intent intent = new Intent(INTENT_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        // Sent as the service would: only receivers holding the app's C2D_MESSAGE permission get it.
        context.sendBroadcast(intent, context.getPackageName() + PERMISSION_C2D_MESSAGE);
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        Log.d(TAG, "setRegisteredOnServer:" + flag);
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
