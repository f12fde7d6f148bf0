package com.nortalia.fullscreencallerid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the drawer. The switches write the default SharedPreferences that
 * IncomingService and IncomingCallBlackReceiver read; the last three entries open the font screens.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
