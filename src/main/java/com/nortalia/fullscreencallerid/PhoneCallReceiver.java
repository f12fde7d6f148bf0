package com.nortalia.fullscreencallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts IncomingService for a real call: "incoming" when the phone rings, "outgoing" when a call is
 * dialled, and "stop" when the line goes idle, which removes the overlay. OFFHOOK starts nothing.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Intent service = new Intent(context, IncomingService.class);

            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                service.putExtra("type", "outgoing");
                service.putExtra("number", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    service.putExtra("type", "incoming");
                    service.putExtra("number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    service.putExtra("stop", true);
                } else {
                    return;
                }
            } else {
                return;
            }

            context.startService(service);
        } catch (Exception e) {
            CallerIdUtils.logExceptionToFile(e);
        }
    }
}
