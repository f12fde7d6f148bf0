/*
 * Builds the settings screen and walks its list by position. The first four rows must be switches
 * with the same keys and defaults the receiving code reads, and clicking each one must flip the
 * stored value. Rows four to six must open the three look editors in order.
 */
package com.nortalia.fullscreencallerid;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.nortalia.fullscreencallerid.font.ChangeCall;
import com.nortalia.fullscreencallerid.font.ChangeMissCall;
import com.nortalia.fullscreencallerid.font.ChangeSMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesShowTheCodesDefaultsAndEntriesOpenTheEditors() {
        Application app = RuntimeEnvironment.getApplication();
        // The switches store to the default shared preferences, not to the "Preference" file the
        // other screens use.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();

        // Keys and defaults as IncomingCallBlackReceiver and IncomingService read them.
        String[] keys = {"IncomingCall", "isHideSatusBar", "closeClickAnwser", "callLog"};
        boolean[] codeDefaults = {true, true, false, true};
        for (int i = 0; i < keys.length; i++) {
            Preference pref = (Preference) list.getAdapter().getItem(i);
            assertEquals(keys[i], pref.getKey());
            assertEquals(keys[i], codeDefaults[i], ((SwitchPreference) pref).isChecked());
            // Clicking a row toggles its switch. Reading the value back with the code default as
            // fallback must then give the opposite value, which fails if nothing was written.
            list.performItemClick(null, i, i);
            assertEquals(keys[i], !codeDefaults[i], prefs.getBoolean(keys[i], codeDefaults[i]));
        }

        Class<?>[] editors = {ChangeCall.class, ChangeMissCall.class, ChangeSMS.class};
        for (int i = 0; i < editors.length; i++) {
            // Rows 4, 5 and 6 follow the four switches and map in order onto the editors array.
            list.performItemClick(null, 4 + i, 4 + i);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(editors[i].getName(), started.getComponent().getClassName());
        }
    }
}
