// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.MapBuilder), which is
// not served in any usable form. Only the members the code calls: createEvent(...) and build().
// It builds the hit's parameter map from the event fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder() {
    }

    /**
     * An event hit: category, action, label and an optional value (left out when null).
     */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "event");
        builder.map.put("&ec", category);
        builder.map.put("&ea", action);
        builder.map.put("&el", label);
        if (value != null) {
            builder.map.put("&ev", Long.toString(value));
        }
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
