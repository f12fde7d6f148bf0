// Stand-in for the Google Analytics logger (com.google.android.gms.analytics): holds the log level.
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
