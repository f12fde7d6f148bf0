// Stand-in for Google Analytics (com.google.android.gms.analytics): one instance per
// application, handing out trackers that keep their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context app;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context app) {
        this.app = app;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    // The tracker's configuration resource is not read: no hit leaves the device.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
