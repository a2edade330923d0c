// Stand-in for the analytics library's Tracker (com.google.analytics.tracking.android), which no registry
// serves here: the calls the app makes on a tracker. See EasyTracker; nothing is sent.
package com.google.analytics.tracking.android;

import java.util.Map;

public interface Tracker {
    /** Sets a field sent with every later hit. */
    void set(String key, String value);

    /** Sends one hit made of the set fields and the given ones. */
    void send(Map<String, String> params);
}
