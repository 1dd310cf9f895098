/*
 * Builds an Android Notification for a push message asynchronously and hands it to a callback.
 * generateNotification first requires a notification id, a deep link from FCMNotification and a
 * valid session, and reports failure otherwise. It then fetches notification info from the server,
 * loads that info's image as the large icon, and in the family app may swap the link for a
 * server-given universal link. If the info request fails, the notification is still built with the
 * bundled icon. generateNotificationHelper assembles the builder and wraps the link in a
 * PendingIntent that opens DeepLinkingActivity.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FCMNotificationUtils {
    /**
     * The early checks answer through failedToGenerateNotification; the server and image paths
     * answer through didGenerateNotification from a later callback.
     */
    public interface FCMNotificationUtilsGenerateNotificationCallback {
        void didGenerateNotification(Notification notification);
        void failedToGenerateNotification();
    }

    /**
     * Lets image loading end in one method; a null bitmap means no image could be used.
     */
    private interface FCMNotificationUtilsImageCallback {
        void finishLoadingImage(Bitmap image);
    }

    public static void generateNotification(final Context context, final FCMNotification notification, final FCMNotificationUtilsGenerateNotificationCallback callback) {

        if (notification.getNotificationId() == null) {
            callback.failedToGenerateNotification();
            return;
        }

        // If there is no destination we won't generate a notification
        final Uri uri = notification.generateDeepLinkingUri();
        if (uri == null) {
            callback.failedToGenerateNotification();
            return;
        }

        Session session = Session.getInstance();

        // No server lookup is attempted without a valid session.
        if (!session.hasValidSession()) {
            callback.failedToGenerateNotification();
            return;
        }

        NetworkAdaptor.getNotificationInfo(notification.getNotificationId(), new NetworkAdaptor.APICallback<NotificationInfoResponse>() {
            @Override
            public void success(NotificationInfoResponse response) {
                // The image URL comes from the server response, not the push payload.
                loadImage(response.notification.imageUrl, new FCMNotificationUtilsImageCallback() {
                    @Override
                    public void finishLoadingImage(Bitmap largeIcon) {
                        Notification resultNotification;
                        Uri finalUri = uri;

                        // Only the family app honours a server-provided URL action, and only when
                        // it is a universal link; otherwise the link derived from the payload
                        // stays.
                        if (AppConfig.getInstance().isFamilyApp() && response.notification.action.getActionType() == NotificationAction.ActionType.URL) {
                            NotificationAction.UrlContent url = response.notification.action.urlContent;

                            if (url.getURLType() == NotificationAction.UrlContent.URLType.UNIVERSAL_LINK) {
                                finalUri = Uri.parse(url.urlString);
                            }
                        }

                        // Both branches build the same way, since a null icon makes the helper
                        // fall back to the bundled large icon.
                        if (largeIcon != null) {
                            resultNotification = generateNotificationHelper(context, finalUri, notification, largeIcon);
                            callback.didGenerateNotification(resultNotification);
                        } else {
                            resultNotification = generateNotificationHelper(context, finalUri, notification, null);
                            callback.didGenerateNotification(resultNotification);
                        }

                    }
                });
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                Uri finalUri = uri;

                if (uri.toString().contains("sp://app_redirect/family/conversation")) {
                    finalUri = Uri.parse("https://beta.host.example/app_redirect/inbox" + uri.getPath());
                }

                Notification resultNotification = generateNotificationHelper(context, finalUri, notification, null);
                callback.didGenerateNotification(resultNotification);
            }
        });
    }

    /**
     * The Intent carries the deep link as data and the notification id as the NOTIFICATION_ID
     * extra for DeepLinkingActivity.
     */
    private static PendingIntent generateIntent(Context context, Uri uri, String notificationId) {
        Intent intent = new Intent(context, DeepLinkingActivity.class);
        intent.setData(uri);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The current time as request code makes each PendingIntent distinct, so a newer
        // notification does not replace an older one's intent; the int cast keeps only the low 32
        // bits of the milliseconds.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis()/*requestID*/, intent, 0/*flags*/);
    }

    /**
     * Loads with default display options. Failure, cancellation and completion each report through
     * the callback, with null unless loading completed.
     */
    private static void loadImage(String url, final FCMNotificationUtilsImageCallback callback) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().build();

        ImageLoader.getInstance().loadImage(url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.finishLoadingImage(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.finishLoadingImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callback.finishLoadingImage(null);
            }
        });
    }

    /**
     * The title is always the app name and the text is the push message, posted at default
     * priority on the channel FCMNotification names.
     */
    private static Notification generateNotificationHelper(Context context, Uri uri, FCMNotification notification, Bitmap largeIcon) {
        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context, FCMNotification.ALL_CHANNEL_ID);

        String title = context.getResources().getString(R.string.app_name);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(notification.getMessage());
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setSmallIcon(R.drawable.notification_small_icon);
        mBuilder.setContentIntent(generateIntent(context, uri, notification.getNotificationId()));

        // A null icon falls back to the bundled large icon resource.
        if (largeIcon == null) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.notification_large_icon));
        } else {
            mBuilder.setLargeIcon(largeIcon);
        }

        return mBuilder.build();
    }
}
