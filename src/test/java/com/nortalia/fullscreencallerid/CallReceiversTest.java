/*
 * Drives the call receivers directly with broadcast intents and checks what they leave behind,
 * read through Robolectric shadows: views added to the window manager and service starts queued on
 * the application. All three tests share fields taken from the one Robolectric application. The
 * black-overlay test depends on order: its last RINGING broadcast is expected to add nothing only
 * after an OFFHOOK broadcast and after the default preference "IncomingCall" has been set to
 * false. The check-alarm test builds the started service from the intent the receiver queued, so
 * that service's later destroy can be observed.
 */
package com.nortalia.fullscreencallerid;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiversTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Every overlay the receivers or services add shows up in getViews(), so an empty list means
     * each overlay has been removed again.
     */
    private final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

    @Test
    public void blackOverlayOnRingingGoesAfterThreeSecondsOrOnTap() throws Exception {
        // The first RINGING is expected to add exactly one view, the black overlay at index 0, and
        // a tap on it must remove it at once.
        new IncomingCallBlackReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        windows.getViews().get(0).performClick();
        assertTrue(windows.getViews().isEmpty());

        new IncomingCallBlackReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        View black = windows.getViews().get(0);
        // Polls on the wall clock for up to 5000 ms. Each pass sleeps 50 ms and then runs whatever
        // has come due on the main looper, so a removal posted there with a delay actually
        // executes.
        for (long end = System.currentTimeMillis() + 5000; windows.getViews().contains(black) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(windows.getViews().isEmpty());

        new IncomingCallBlackReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // commit() writes synchronously, so the next onReceive already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IncomingCall", false).commit();
        new IncomingCallBlackReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void offhookAndOtherBroadcastsStartNoCallScreen() {
        // Neither an OFFHOOK state nor an unrelated action such as SCREEN_ON may queue a service
        // start; getNextStartedService returns null when nothing was queued.
        new PhoneCallReceiver().onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        new PhoneCallReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void checkAlarmRevivesStoppedServiceSilently() {
        // The same alarm intent is delivered twice: once while no service is reported running,
        // once while IncomingService is.
        Intent alarm = new Intent(app, CheckIncomingServiceIsRunningReceiver.class);
        new CheckIncomingServiceIsRunningReceiver().onReceive(app, alarm);
        Intent started = shadowApp.getNextStartedService();
        // A start caused by the alarm carries the boolean extra "checker" set to true.
        assertTrue(started.getBooleanExtra("checker", false));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1. A "checker" start must
        // not put up any overlay.
        ServiceController<IncomingService> service = Robolectric.buildService(IncomingService.class, started).create().startCommand(0, 1);
        assertTrue(windows.getViews().isEmpty());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, IncomingService.class);
        // Reports IncomingService as running, so the second alarm is expected to queue no start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new CheckIncomingServiceIsRunningReceiver().onReceive(app, alarm);
        assertNull(shadowApp.getNextStartedService());

        // a destroyed service restarts itself the same way
        service.destroy();
        // Destroying the service queues a start naming IncomingService with "checker" true, the
        // same intent shape the alarm produces.
        Intent restart = shadowApp.getNextStartedService();
        assertEquals(IncomingService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("checker", false));
    }

    /**
     * Builds only the state extra and no incoming-number extra, which is all these receivers need
     * here.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }
}
