/*
 * Receives Firebase Cloud Messaging events for the app. Each incoming data message is wrapped in
 * an FCMNotification and always sent as a local broadcast. It is also shown as a system
 * notification, but only while the app is not in the foreground. A refreshed registration token is
 * passed to FCMRegistrationService as queued work. displayNotification builds the notification
 * asynchronously through FCMNotificationUtils and posts it from the callback, using the
 * NotificationManager field it stores just before.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;

public class FcmIntentListenerService extends FirebaseMessagingService {
    private static final String LOG_TAG = FcmIntentListenerService.class.getSimpleName();
    public static final String FCM_TOKEN_EXTRA = "FCM_TOKEN";
    public static final String RECEIVED_SERVER_NOTIFICATION_EVENT = "RECEIVED_SERVER_NOTIFICATION_EVENT";

    private NotificationManager mNotificationManager;

    /**
     * Sends an in-process broadcast under RECEIVED_SERVER_NOTIFICATION_EVENT with the notification
     * in the "notification" extra, so receivers registered with LocalBroadcastManager get it
     * whether or not a system notification follows.
     */
    private void broadcastNotification(FCMNotification fcmNotification) {
        Intent intent = new Intent(RECEIVED_SERVER_NOTIFICATION_EVENT);
        intent.putExtra("notification", fcmNotification);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void displayNotification(FCMNotification fcmNotification) {
        // Messages whose data yields no notification id are still broadcast but are never shown.
        if (fcmNotification.getNotificationId() == null) {
            return;
        }
        Log.d(LOG_TAG, fcmNotification.getNotificationId());
        // Assigned before generateNotification because the callback reads this field to post the
        // result.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        FCMNotificationUtils.generateNotification(this, fcmNotification, new FCMNotificationUtils.FCMNotificationUtilsGenerateNotificationCallback() {
            @Override
            public void didGenerateNotification(Notification notification) {
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The current time in milliseconds, truncated to int, serves as the notification
                // id, so notifications posted at different moments stack instead of replacing one
                // another.
                mNotificationManager.notify((int) System.currentTimeMillis(), notification);
            }

            @Override
            public void failedToGenerateNotification() {
                Log.e("SEESAW-PARENTS", "Failed to generate system notification from gcm notification.");
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        FCMNotification fcmNotification = new FCMNotification(remoteMessage.getData());
        broadcastNotification(fcmNotification);
        if (!AppUtils.isAppInForeground()) {
            // Don't display a notification if the app is opened and in the foreground.
            displayNotification(fcmNotification);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Intent intent = new Intent(this, FCMRegistrationService.class);
        intent.putExtra(FCM_TOKEN_EXTRA, token);
        // The token reaches the registration service through the FCM_TOKEN_EXTRA extra.
        FCMRegistrationService.enqueueWork(this, intent);
    }
}
