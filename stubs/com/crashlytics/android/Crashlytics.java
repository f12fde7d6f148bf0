// Stand-in for Crashlytics (com.crashlytics.android): keeps the log lines and keys in memory and
// sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {

    // Log lines, oldest first, and keys with their last value.
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, String> KEYS = Collections.synchronizedMap(new HashMap<String, String>());

    public static void log(String msg) {
        LOG.add(msg);
    }

    public static void setString(String key, String value) {
        KEYS.put(key, value);
    }
}
