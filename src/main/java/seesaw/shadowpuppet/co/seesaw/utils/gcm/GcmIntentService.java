/*
 * Processes each incoming GCM intent on the IntentService worker thread. Only intents of the
 * regular message type become a GCMNotification. That notification goes to the system tray when it
 * carries an id, and it is always sent as a local broadcast under
 * RECEIVED_SERVER_NOTIFICATION_EVENT. Whatever the message type, the wake lock held by
 * GcmBroadcastReceiver is released at the end, so that call must stay the last step.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM messages. Only messages carrying a notificationId are shown in the system tray;
 * every message is broadcast to the application.
 */
public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;

    public static final String RECEIVED_SERVER_NOTIFICATION_EVENT = "RECEIVED_SERVER_NOTIFICATION_EVENT";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            GCMNotification serverNotification = new GCMNotification(intent);
            displayNotification(serverNotification);
            broadcastNotification(serverNotification);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void displayNotification(final GCMNotification notification) {
        if (notification.getNotificationId() != null) {
            // Fetched only when a tray notification will be posted, and the callback below relies
            // on this field being set first.
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            GCMNotificationUtils.generateNotification(this, notification, new GCMNotificationUtils.GCMNotificationUtilsGenerateNotificationCallback() {
                @Override
                public void didGenerateNotification(Notification systemNotification) {
                    // Auto-cancel removes the tray entry once the user taps it.
                    systemNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // A time-based id gives each notification its own slot instead of replacing
                    // the previous one, and the cast keeps only the low 32 bits of the
                    // milliseconds.
                    mNotificationManager.notify((int) System.currentTimeMillis(), systemNotification);
                }

                @Override
                public void failedToGenerateNotification() {
                    Log.e("SEESAW-PARENTS", "Failed to generate system notification from gcm notification.");
                }
            });
        }

    }

    /**
     * Broadcast notification to the application.
     */
    private void broadcastNotification(GCMNotification notification) {
        Intent intent = new Intent(RECEIVED_SERVER_NOTIFICATION_EVENT);
        // Receivers read the payload back under the key "notification".
        intent.putExtra("notification", notification);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
