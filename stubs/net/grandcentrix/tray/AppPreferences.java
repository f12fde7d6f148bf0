// Stand-in for the Tray preferences library (net.grandcentrix.tray): multi-process preferences,
// kept here in a SharedPreferences file of their own.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final Context context;

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // Opened again on each use, so MODE_MULTI_PROCESS reloads writes made by other processes.
    private SharedPreferences prefs() {
        return context.getSharedPreferences("tray", Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
