package com.nortalia.fullscreencallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm set in NewMainActivity. The "checker" start brings IncomingService
 * back without showing anything, the same way IncomingService.onDestroy restarts it.
 */
public class CheckIncomingServiceIsRunningReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent service = new Intent(context, IncomingService.class);
            service.putExtra("checker", true);
            context.startService(service);
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        }
    }
}
