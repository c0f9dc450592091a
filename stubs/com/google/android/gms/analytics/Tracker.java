package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: each hit it is sent is logged with the screen name set
 * last, and goes nowhere else.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs; the real Tracker dispatches hits to Analytics.
     */
    public void send(Map<String, String> params) {
        Log.i("Analytics", trackingId + " hit " + params + " screen " + screenName);
    }
}
