package com.nortalia.fullscreencallerid;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker that util/Tracking shares between the activities.
 */
public class MyApplication extends Application {

    private Tracker tracker;

    /**
     * Created on first use with the same settings as IncomingService.getTracker, then reused.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
            tracker.setAppName("Full Screen Caller ID");
            tracker.setAnonymizeIp(true);
        }
        return tracker;
    }
}
