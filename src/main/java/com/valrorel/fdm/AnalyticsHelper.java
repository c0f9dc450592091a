/*
 * Creates one Analytics Tracker on the first request and returns that same tracker afterwards;
 * synchronized so two first calls at once cannot create two trackers.
 */
package com.valrorel.fdm;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

    // The app's own property id is not known here; this is the documentation's placeholder.
    private static final String TRACKING_ID = "UA-XXXXX-Y";

    private static Tracker tracker;

    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
