// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.EasyTracker), which is
// not served in any usable form. Only the members the code calls: getInstance(Context) and
// send(Map). Hits are written to the Android log instead of being sent to an analytics service.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    /**
     * The context is ignored; the real one reads its tracking settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
        Log.v("EasyTracker", "send " + params);
    }
}
