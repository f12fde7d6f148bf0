/*
 * Robolectric tests check the app's two reporting paths. The first test sends screen, event and
 * exception hits through Tracking from a fresh activity. It then reads back the hits kept by the
 * application's tracker and the lines in the Crashlytics stub's static log. The second test writes
 * an exception, an error and a plain message through CallerIdUtils and reads the error log file
 * back as one string.
 */
package com.nortalia.fullscreencallerid.util;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.nortalia.fullscreencallerid.CallerIdUtils;
import com.nortalia.fullscreencallerid.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void hitsGoToTheTrackerAndStepsToTheCrashLog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The log is a static list shared by every test in the process, so it is emptied before
        // anything is counted.
        Crashlytics.LOG.clear();

        Tracking.trackScreen(activity, "Main");
        Tracking.trackEvent(activity, "Contacts", "click", "search");
        // The last assertion expects just two Crashlytics lines, from the screen and the event;
        // this exception reaches only the tracker.
        Tracking.trackException(activity, new IllegalStateException("boom"));

        List<Map<String, String>> hits = ((MyApplication) activity.getApplication()).getTracker().getHits();
        assertEquals(3, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("Main", hits.get(0).get("&cd"));
        assertEquals("Full Screen Caller ID", hits.get(0).get("&an"));
        assertEquals("Contacts", hits.get(1).get("&cd"));
        assertEquals("click", hits.get(1).get("&ec"));
        assertEquals("search", hits.get(1).get("&ea"));
        String description = hits.get(2).get("&exd");
        assertTrue(description.startsWith("java.lang.IllegalStateException: boom"));
        // The description carries the stack trace, so a frame from this test method appears in it.
        assertTrue(description.contains("at " + TrackingTest.class.getName()));
        assertEquals(Arrays.asList("Main", "click_search"), Crashlytics.LOG);
    }

    @Test
    public void errorLogGetsDatedEntriesAppended() throws Exception {
        String path = CallerIdUtils.getAppStorageDir() + "ErrorMessage.txt";
        // Deleting first leaves the file holding only the three entries written below.
        CallerIdUtils.deleteFile(path);

        CallerIdUtils.logExceptionToFile(new RuntimeException("first fault"));
        CallerIdUtils.logErrorToFile(new OutOfMemoryError("second fault"));
        CallerIdUtils.logMessageToFile("third note");

        String log = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        String date = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\n";
        // The (?s) flag lets .* run across the stack trace lines. Each entry starts with its
        // timestamp line, and the plain message ends with a blank line.
        assertTrue(log, log.matches("(?s)" + date + "java.lang.RuntimeException: first fault\n\tat .*"
                + date + "java.lang.OutOfMemoryError: second fault\n\tat .*"
                + date + "third note\n\n"));
    }
}
