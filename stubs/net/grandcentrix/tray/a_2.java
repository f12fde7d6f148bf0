// Stand-in for the Tray preferences library (net.grandcentrix.tray): multi-process preferences,
// kept here in a SharedPreferences file of their own.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {

    private final Context context;

    public a_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // Opened again on each use, so MODE_MULTI_PROCESS reloads writes made by other processes.
    private SharedPreferences prefs() {
        return context.getSharedPreferences("tray", Context.MODE_MULTI_PROCESS);
    }

    public boolean a(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public int a(String key, int def) {
        return prefs().getInt(key, def);
    }

    public String a(String key, String def) {
        return prefs().getString(key, def);
    }

    public void b(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void b(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void b(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
