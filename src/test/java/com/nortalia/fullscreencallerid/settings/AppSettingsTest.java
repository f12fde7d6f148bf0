/*
 * Tests AppSettings, which reads and writes the "Preference" file. The tests check the defaults of
 * a fresh store and that each setter's value is read back by a new instance. They also check the
 * rules for the generated user id, the install day and the last log day.
 */
package com.nortalia.fullscreencallerid.settings;

import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaults() {
        AppSettings s = new AppSettings(context);
        assertTrue(s.isFirstTimeLoad());
        assertEquals(0, s.getTheme());
        assertEquals(1, s.getAnswerType());
        // Unless set, the overlay layout type defaults to TYPE_SYSTEM_ERROR.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, s.getLayoutType());
        assertFalse(s.isUcaEnabled());
        assertFalse(s.isUseAnimation());
        assertEquals(1, s.getKitKatAnswerMethod());
        assertTrue(s.isUseReflection());
        assertTrue(s.isProVersion());
        // Frequent contacts stay null until set, not an empty set.
        assertNull(s.getFrequentContacts());
    }

    @Test
    public void valuesReadBackFromANewInstance() {
        AppSettings s = new AppSettings(context);
        Set<String> names = new HashSet<String>(Arrays.asList("Alice", "Bob"));
        s.setFirstTimeLoad(false);
        s.setTheme(7);
        s.setAnswerType(2);
        s.setAnswerLevel(3);
        s.setLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        s.setLogAnswerState(true);
        s.setInstallDayLogged(true);
        s.setFrequentContacts(names);
        s.setUcaEnabled(true);
        s.setUseAnimation(true);
        s.setKitKatAnswerMethod(2);
        s.setShowPreviewAlertWindow(true);
        s.setDailyLogType("type");
        s.setDailyLogSubType("sub");

        // Reading from a new instance shows that each value went to storage and not to a field of
        // the first object.
        AppSettings r = new AppSettings(context);
        assertFalse(r.isFirstTimeLoad());
        assertEquals(7, r.getTheme());
        assertEquals(2, r.getAnswerType());
        assertEquals(3, r.getAnswerLevel());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, r.getLayoutType());
        assertTrue(r.isLogAnswerState());
        assertTrue(r.isInstallDayLogged());
        assertEquals(names, r.getFrequentContacts());
        assertTrue(r.isUcaEnabled());
        assertTrue(r.isUseAnimation());
        assertEquals(2, r.getKitKatAnswerMethod());
        assertTrue(r.isShowPreviewAlertWindow());
        assertEquals("type", r.getDailyLogType());
        assertEquals("sub", r.getDailyLogSubType());
    }

    @Test
    public void userIdAndDayRules() {
        AppSettings s = new AppSettings(context);
        String id = s.getUserId();
        assertFalse(id.isEmpty());
        assertEquals(id, new AppSettings(context).getUserId());
        // An empty id counts as unset, so the getter makes a new one.
        s.setUserId("");
        assertNotEquals(id, s.getUserId());

        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
        // The install day defaults to today in yyyyMMdd form.
        assertEquals(today, s.getInstallDay());
        s.setInstallDay("20150301");
        assertEquals("20150301", new AppSettings(context).getInstallDay());

        // A fresh store has no last log day. After updateLastLogDay a new instance sees today.
        assertFalse(s.isLastLogDayToday());
        s.updateLastLogDay();
        assertTrue(new AppSettings(context).isLastLogDayToday());
        // Writing the raw "lastLogDay" key to an old day flips the result on the existing
        // instance, so the check reads storage on every call.
        context.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit()
                .putString("lastLogDay", "20150301").commit();
        assertFalse(s.isLastLogDayToday());
    }
}
