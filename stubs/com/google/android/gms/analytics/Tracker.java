// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services Analytics):
// hits are written to the log (android.util.Log), not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        params.put("&tid", trackingId);
        Log.i(TAG, "hit " + params);
    }
}
