package com.nortalia.fullscreencallerid;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm set in NewMainActivity. When IncomingService is not running, the
 * "checker" start brings it back without showing anything, the same way IncomingService.onDestroy
 * restarts it. A running service is left alone, so an overlay on screen stays.
 */
public class CheckIncomingServiceIsRunningReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (IncomingService.class.getName().equals(info.service.getClassName())) {
                    return;
                }
            }
            Intent service = new Intent(context, IncomingService.class);
            service.putExtra("checker", true);
            context.startService(service);
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        }
    }
}
