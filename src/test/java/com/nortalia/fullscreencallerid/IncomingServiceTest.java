/*
 * Tests the call screen shown by IncomingService and the screens that go with it.
 * PhoneCallReceiver turns a phone broadcast into a queued start of IncomingService.
 * startRequestedService builds the service from that queued intent, and the overlay is read as the
 * single view in the window manager. The service field always holds the controller of the latest
 * start, and stop intents, second calls and the keyguard-lock read all act on it. Delayed work is
 * waited out on the wall clock: the call log that opens two seconds after ringing, and the
 * AnswerTask's three-second check, which runs on an executor the test owns.
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.nortalia.fullscreencallerid.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import device.DeviceProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingServiceTest {

    /**
     * Intents carry the raw digits, while the screens are expected to show the formatted form
     * below.
     */
    private static final String NUMBER = "6502530000";
    private static final String FORMATTED = "(650) 253-0000";

    private Context app;
    private ShadowApplication shadowApp;
    private ShadowWindowManagerImpl windows;
    private TelephonyManager phone;
    /**
     * Reassigned by every start, so each helper that reads it sees the service of the latest call.
     */
    private ServiceController<IncomingService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        DeviceSetup.register();
        // the call log stays off unless a test waits for it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("callLog", false).commit();
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void previewShowsCallerOnOverlayOrCallActivity() {
        // A 16x16 red photo. photo() reads its pixel (1, 1).
        DeviceProvider.addContact(app, "Preview Pat", NUMBER, DeviceSetup.png(Color.RED, 16, 16));
        // as NewMainActivity and ContactList start it
        Intent preview = new Intent(app, IncomingService.class).putExtra("number", NUMBER).putExtra("type", "preview");
        // onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(IncomingService.class, preview).create().startCommand(0, 1);
        View overlay = onlyOverlay();
        assertEquals("Preview Pat", text(overlay, R.id.nameTv));
        assertEquals(FORMATTED, text(overlay, R.id.numberTv));
        assertEquals(Color.RED, photo(overlay));
        assertEquals(View.VISIBLE, visibility(overlay, R.id.answerIgnoreRl));
        // A preview shows the answer and ignore row and hides end call, as for an incoming call.
        assertEquals(View.INVISIBLE, visibility(overlay, R.id.endCallRl));

        // as ChooseTheme starts it: the theme's background, on a new overlay replacing the old one
        int themeBg = ((BitmapDrawable) app.getResources().getDrawable(R.drawable.theme_3_bg)).getBitmap().getPixel(1, 1);
        // The same service gets a second start (id 2) that adds the theme. onlyOverlay's size
        // check of 1 proves the old overlay was removed.
        service.withIntent(new Intent(preview).putExtra("theme", 3)).startCommand(0, 2);
        assertEquals(themeBg, photo(onlyOverlay()));

        // with UCA on the same extras go to CallActivity, which closes on answer or ignore
        Activity screen = Robolectric.buildActivity(CallActivity.class, preview.setClass(app, CallActivity.class)).setup().get();
        View root = screen.findViewById(android.R.id.content);
        assertEquals("Preview Pat", text(root, R.id.nameTv));
        assertEquals(FORMATTED, text(root, R.id.numberTv));
        assertEquals(Color.RED, photo(root));
        screen.findViewById(R.id.answerIv).performClick();
        // Answer and ignore each finish the screen, and each is checked on a fresh activity.
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(CallActivity.class, preview).setup().get();
        screen.findViewById(R.id.ignoreIv).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ringingCallShowsStyledOverlayAndOpensCallLog() throws Exception {
        DeviceProvider.addContact(app, "Ringing Rita", NUMBER, DeviceSetup.png(Color.BLUE, 16, 16));
        String font = "fonts/english/BEBOP.TTF";
        // The name style is read from the "Preference" file: size 40, green, and the font at this
        // asset path.
        app.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().putInt("callNameSize", 40)
                .putInt("callNameColor", Color.GREEN).putString("callNameFont", font).commit();
        // Removing the false value that setUp wrote restores the default, under which the call log
        // is expected to open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("callLog").commit();

        View overlay = ring();
        TextView name = overlay.findViewById(R.id.nameTv);
        assertEquals("Ringing Rita", name.getText().toString());
        assertEquals(FORMATTED, text(overlay, R.id.numberTv));
        assertEquals(Color.BLUE, photo(overlay));
        // The size is stored in dp, so the pixel size is 40 times the density, for example 40 * 2
        // = 80 at density 2.
        assertEquals(40f * app.getResources().getDisplayMetrics().density, name.getTextSize(), 0.01f);
        assertEquals(Color.GREEN, name.getCurrentTextColor());
        // This compares identity, so it relies on createFromAsset returning the same instance for
        // the same asset.
        assertSame(Typeface.createFromAsset(app.getAssets(), font), name.getTypeface());
        // Showing the caller overlay stops ShowBlackService.
        assertEquals(ShowBlackService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        Intent callLog = null; // after its 2-second delay
        // Polls the wall clock for up to 5 seconds, 50 ms at a time, for the activity start queued
        // after the delay.
        for (long end = System.currentTimeMillis() + 5000; callLog == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            callLog = shadowApp.getNextStartedActivity();
        }
        assertEquals(CallLogActivity.class.getName(), callLog.getComponent().getClassName());
        assertEquals("Ringing Rita", callLog.getStringExtra("name"));
        assertEquals(NUMBER, callLog.getStringExtra("phoneNumber"));
        assertEquals("incoming", callLog.getStringExtra("type"));
    }

    @Test
    public void answerOnRingingCallSwitchesButtonsStartsTimerAndLogsOffhook() throws Exception {
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        // A single-thread executor runs the AnswerTask off the main looper until finish drains it.
        View overlay = answerRingingCall(tasks);
        // After answering, the answer and ignore row hides and end call shows.
        assertEquals(View.INVISIBLE, visibility(overlay, R.id.answerIgnoreRl));
        assertEquals(View.VISIBLE, visibility(overlay, R.id.endCallRl));

        // answer type 1 (default) takes the answerCall path, which stores no answer level, and
        // its failure is not reported
        finish(tasks);
        assertEquals(0, new AppSettings(app).getAnswerLevel());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Advances the main looper's clock by one second so the call timer ticks. The text must be
        // mm:ss and no longer "00:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = text(overlay, R.id.timeDuration);
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d") && !shown.equals("00:00"));

        // Reaching OFFHOOK logs the answer attempt. The expected key starts with
        // ControlMedia_Correct3, then the answer type (1 here, 2 in the next test), then p_false,
        // then the outcome.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        String logged = FirebaseDatabase.getInstance().values().keySet().toString();
        assertTrue(logged, logged.startsWith("[ControlMedia_Correct3/1/p_false/success/"));
        assertFalse(logged, logged.contains("/fail/"));
    }

    @Test
    public void failedMediaSessionAnswerPostsNotificationAccessPrompt() throws Exception {
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        // Answer type 2 stores answer level 1 as soon as the answer is tapped, before the task's
        // result arrives.
        new AppSettings(app).setAnswerType(2);
        answerRingingCall(tasks);
        assertEquals(1, new AppSettings(app).getAnswerLevel());
        finish(tasks);

        assertTrue(FirebaseDatabase.getInstance().values().keySet().toString().startsWith("[ControlMedia_Correct3/2/p_false/fail/"));
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // The single notification must open NewMainActivity through its content intent.
        assertEquals(NewMainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void speakerTogglesAndKeypadLongPressAndIdleRemoveOverlay() throws Exception {
        View overlay = ring();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        View speakerIcon = overlay.findViewById(R.id.speakerIv);
        overlay.findViewById(R.id.speakerRl).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The speaker icon's background switches between circle_blue when on and circle_white when
        // off; the shadow reports which resource it was made from.
        assertEquals(R.drawable.circle_blue, shadowOf(speakerIcon.getBackground()).getCreatedFromResId());
        overlay.findViewById(R.id.speakerRl).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.circle_white, shadowOf(speakerIcon.getBackground()).getCreatedFromResId());

        overlay.findViewById(R.id.keypadRl).performClick();
        assertEquals(app.getString(R.string.use_dial_pad), ShadowToast.getTextOfLatestToast());
        // The keypad button shows a toast and removes the overlay.
        assertTrue(windows.getViews().isEmpty());

        // A long press on a new overlay removes it. The removal is waited for on the wall clock
        // for up to 3 seconds.
        ring().performLongClick();
        for (long end = System.currentTimeMillis() + 3000; !windows.getViews().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(windows.getViews().isEmpty());
        // Counts every close-call-log broadcast sent so far in this test, from the keypad and from
        // the long press.
        assertEquals(2, closeBroadcasts());

        ring();
        new PhoneCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // On IDLE the receiver queues a start with "stop" set to true. Delivering it to the
        // current service removes the overlay.
        Intent stop = shadowApp.getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop", false));
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(windows.getViews().isEmpty());

        // a second call on the same service, before the screen turns off, keeps the one keyguard
        // lock that the screen-off re-enables
        Object lock = keyguardLock();
        new PhoneCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        // The queued ringing start goes to the same service as start id 3, and it must keep the
        // same lock object.
        service.withIntent(shadowApp.getNextStartedService()).startCommand(0, 3);
        assertSame(lock, keyguardLock());

        // with the callLog preference off, still no call log after more than 2 seconds
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void outgoingCallShowsInCallButtonsOnly() {
        // Uses the outgoing-call action with the dialled-number extra, not a phone-state change.
        new PhoneCallReceiver().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
        View overlay = startRequestedService();
        // With no contact for the number, the name reads as the "unknown" string.
        assertEquals(app.getString(R.string.unknown), text(overlay, R.id.nameTv));
        assertEquals(FORMATTED, text(overlay, R.id.numberTv));
        assertEquals(View.INVISIBLE, visibility(overlay, R.id.answerIgnoreRl));
        // VISIBLE is 0, so the OR of the three visibilities is VISIBLE only if all three are
        // VISIBLE.
        assertEquals(View.VISIBLE, visibility(overlay, R.id.endCallRl) | visibility(overlay, R.id.speakerRl)
                | visibility(overlay, R.id.keypadRl));
    }

    @Test
    public void callLogShowsCallersHistoryNewestFirstAndClosesOnBroadcast() {
        // Three calls for NUMBER at dates 1000 (incoming), 3000 (outgoing) and 2000 (missed), plus
        // one call from another number that must be left out.
        DeviceProvider.addCall(app, NUMBER, "Log Lee", 1000L, CallLog.Calls.INCOMING_TYPE);
        DeviceProvider.addCall(app, NUMBER, "Log Lee", 3000L, CallLog.Calls.OUTGOING_TYPE);
        DeviceProvider.addCall(app, "0999888777", "Other", 4000L, CallLog.Calls.INCOMING_TYPE);
        DeviceProvider.addCall(app, NUMBER, "Log Lee", 2000L, CallLog.Calls.MISSED_TYPE);
        // as IncomingService starts it
        Intent intent = new Intent(app, CallLogActivity.class).putExtra("name", "Log Lee")
                .putExtra("phoneNumber", NUMBER).putExtra("type", "incoming");
        Activity screen = Robolectric.buildActivity(CallLogActivity.class, intent).setup().get();
        assertEquals("Log Lee", text(screen.findViewById(android.R.id.content), R.id.callerTv));
        ListAdapter rows = ((ListView) screen.findViewById(R.id.callLogLv)).getAdapter();
        assertEquals(3, rows.getCount());
        // Newest first: 3000 outgoing, then 2000 missed, then 1000 incoming.
        int[] newestFirst = {R.string.call_log_outgoing, R.string.call_log_missed, R.string.call_log_incoming};
        for (int i = 0; i < 3; i++) {
            // Each row is a map whose "type" entry holds the localized label string.
            assertEquals(app.getString(newestFirst[i]), ((Map<?, ?>) rows.getItem(i)).get("type"));
        }
        app.sendBroadcast(new Intent(CallerIdUtils.closeCallLogAction));
        // The close broadcast is handled on the main looper, so it has to be idled before the
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // a caller without a contact name is shown by number
        screen = Robolectric.buildActivity(CallLogActivity.class, intent.putExtra("name", (String) null)).setup().get();
        assertEquals(NUMBER, text(screen.findViewById(android.R.id.content), R.id.callerTv));
    }

    private View ring() {
        new PhoneCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
        // Starts the service from the intent the receiver queued and returns its single overlay.
        return startRequestedService();
    }

    private Object keyguardLock() throws ReflectiveOperationException {
        Field lock = IncomingService.class.getDeclaredField("keyguardLock");
        lock.setAccessible(true);
        // Reads the private "keyguardLock" of the service in the service field; a rename breaks
        // this only when the test runs.
        return lock.get(service.get());
    }

    private View startRequestedService() {
        // Fails with a NullPointerException if no start was queued. idle() then runs the UI work
        // the start posted.
        service = Robolectric.buildService(IncomingService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return onlyOverlay();
    }

    private View onlyOverlay() {
        // Asserts exactly one overlay, so a leftover overlay from an earlier call fails here.
        assertEquals(1, windows.getViews().size());
        return windows.getViews().get(0);
    }

    private long closeBroadcasts() {
        return shadowApp.getBroadcastIntents().stream().filter(i -> CallerIdUtils.closeCallLogAction.equals(i.getAction())).count();
    }

    // The phone rings (CallStateListener sees RINGING) and the answer button is tapped; the
    // AnswerTask runs on tasks.
    private View answerRingingCall(ExecutorService tasks) {
        // AsyncTask work, such as the AnswerTask, now runs on tasks instead of under Robolectric's
        // paused scheduling.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        View overlay = ring();
        // Sets the RINGING state with the number, the state a listener on the phone would observe.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        overlay.findViewById(R.id.answerIv).performClick();
        return overlay;
    }

    // Waits out the AnswerTask's 3-second check and delivers its result.
    private static void finish(ExecutorService tasks) throws InterruptedException {
        // shutdown lets the queued task run to the end. Up to 5 seconds covers its 3-second check,
        // and idle() then delivers its result on the main looper.
        tasks.shutdown();
        assertTrue(tasks.awaitTermination(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int photo(View root) {
        // Throws ClassCastException unless the photo view holds a BitmapDrawable. Pixel (1, 1)
        // matches the pixel the theme test reads from the background.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.contactPhotoIv)).getDrawable()).getBitmap();
        return bitmap.getPixel(1, 1);
    }
}
