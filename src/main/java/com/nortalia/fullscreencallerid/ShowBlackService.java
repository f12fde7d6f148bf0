package com.nortalia.fullscreencallerid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * IncomingService stops this service once its overlay is up.
 */
public class ShowBlackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
