package com.nortalia.fullscreencallerid;

import android.service.notification.NotificationListenerService;

/**
 * Named to MediaSessionManager.getActiveSessions in IncomingService.answerViaMediaSession. Granting
 * this listener notification access is what lets the app see the active media sessions.
 */
public class NotificationReceiverService extends NotificationListenerService {
}
