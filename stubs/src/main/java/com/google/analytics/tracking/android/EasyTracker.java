// Stand-in for the analytics library's EasyTracker (com.google.analytics.tracking.android), which no registry
// serves here. One tracker per app: it keeps the set fields and logs each hit; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker implements Tracker {
    private static final String TAG = EasyTracker.class.getSimpleName();

    private static EasyTracker sInstance;

    private final Map<String, String> mFields = new HashMap<String, String>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    @Override
    public synchronized void set(String key, String value) {
        mFields.put(key, value);
    }

    @Override
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit (not sent): " + hit);
    }
}
