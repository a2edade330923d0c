// Stand-in for the analytics library's MapBuilder (com.google.analytics.tracking.android), which no registry
// serves here: builds the field map of one hit for Tracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mMap = new HashMap<String, String>();

    private MapBuilder() {
    }

    /** A screen view hit; the screen name is the tracker's "&cd" field. */
    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.mMap.put("&t", "appview");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}
