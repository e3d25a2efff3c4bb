// Stand-in for Google Analytics (Play services): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** configResId names the tracker's XML config; it is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
