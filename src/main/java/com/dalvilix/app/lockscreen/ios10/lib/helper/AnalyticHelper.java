package com.dalvilix.app.lockscreen.ios10.lib.helper;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker of the process and sends events through it.
 */
public class AnalyticHelper {

    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";

    private static Tracker mTracker;

    /**
     * Created on the first call and shared afterwards, so screens and events report to the same
     * tracker.
     */
    public static synchronized Tracker getDefaultTracker(Activity activity) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplicationContext());
            mTracker = analytics.newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    /**
     * Does nothing until getDefaultTracker has been called once.
     */
    public static synchronized void hitAnEvent(String category, String action, String label) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }
}
