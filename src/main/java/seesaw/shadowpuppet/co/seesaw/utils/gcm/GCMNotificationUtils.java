/*
 * Turns a parsed GCMNotification into a system Notification asynchronously and hands the result to
 * a callback. It first requires a notification id and a supported deep link, then fetches the
 * notification info from the server and loads its image. In the family app it may then swap in a
 * universal link, and finally it builds a notification whose tap opens DeepLinkingActivity. A
 * failed network call still produces a notification with the bundled large icon; only a missing id
 * or an unusable link leads to failedToGenerateNotification.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class GCMNotificationUtils {
    /**
     * Each path through generateNotification ends in one of these two methods, and they may be
     * called from an asynchronous callback rather than the caller's thread.
     */
    public interface GCMNotificationUtilsGenerateNotificationCallback {
        void didGenerateNotification(Notification notification);

        void failedToGenerateNotification();
    }

    private interface GCMNotificationUtilsImageCallback {
        void finishLoadingImage(Bitmap bitmap);
    }

    public static void generateNotification(final Context context, final GCMNotification gcmNotification, final GCMNotificationUtilsGenerateNotificationCallback notificationCallback) {
        // Without an id, neither the server lookup nor the extra stored in the PendingIntent would
        // be possible.
        if (gcmNotification.getNotificationId() == null) {
            notificationCallback.failedToGenerateNotification();
        } else {
            // The link is checked before any network call, so messages that could not open a
            // screen never trigger a request.
            final Uri uri = gcmNotification.generateDeepLinkingUri();
            if (uri == null) {
                notificationCallback.failedToGenerateNotification();
            } else {
                NetworkAdaptor.getNotificationInfo(gcmNotification.getNotificationId(), new NetworkAdaptor.APICallback<NotificationInfoResponse>() {
                    @Override
                    public void success(final NotificationInfoResponse notificationInfoResponse) {
                        // Any loading failure or cancellation arrives here as a null bitmap, so a
                        // notification is still built.
                        loadImage(notificationInfoResponse.notification.imageUrl, new GCMNotificationUtilsImageCallback() {
                            @Override
                            public void finishLoadingImage(Bitmap bitmap) {
                                Uri deepLinkingUri = uri;

                                // use universal URL if exists
                                if (AppConfig.getInstance().isFamilyApp() && notificationInfoResponse.notification.action.getActionType() == NotificationAction.ActionType.URL) {
                                    NotificationAction.UrlContent urlContent = notificationInfoResponse.notification.action.urlContent;
                                    if (urlContent.getURLType() == NotificationAction.UrlContent.URLType.UNIVERSAL_LINK) {
                                        deepLinkingUri = Uri.parse(urlContent.urlString);
                                    }
                                }

                                // A null bitmap makes the helper fall back to the bundled large
                                // icon.
                                if (bitmap != null) {
                                    Notification notification = generateNotificationHelper(context, deepLinkingUri, gcmNotification, bitmap);
                                    notificationCallback.didGenerateNotification(notification);
                                } else {
                                    Notification notification = generateNotificationHelper(context, deepLinkingUri, gcmNotification, null);
                                    notificationCallback.didGenerateNotification(notification);
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // On failure the locally built link and the default icon are used; the
                        // universal-link swap needs the server response, so it cannot happen here.
                        Notification notification = generateNotificationHelper(context, uri, gcmNotification, null);
                        notificationCallback.didGenerateNotification(notification);
                    }
                });
            }
        }
    }

    /**
     * The Intent carries the deep link as data and the notification id as an extra.
     */
    private static PendingIntent generateIntent(Context context, Uri uri, String notificationId) {
        Intent intent = new Intent(context, DeepLinkingActivity.class);
        intent.setData(uri);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.setAction(Intent.ACTION_VIEW);
        // If DeepLinkingActivity is already in the task, the activities above it are closed
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code taken from the clock keeps notifications with the same link from sharing
        // one PendingIntent; with flags 0, a shared one would keep the extras of the first
        // notification.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
    }

    /**
     * Uses default display options. Failure and cancellation both report null, so the callback
     * always learns the outcome once loading ends.
     */
    private static void loadImage(String url, final GCMNotificationUtilsImageCallback callback) {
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
     * The title is always the app name and the text is the push message; tapping the notification
     * fires the PendingIntent for the given link.
     */
    private static Notification generateNotificationHelper(Context context, Uri uri, GCMNotification gcmNotification, Bitmap largeIcon) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(gcmNotification.getMessage());
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentIntent(generateIntent(context, uri, gcmNotification.getNotificationId()));

        if (largeIcon == null) {
            // Fallback large icon, decoded from the app's resources each time it is needed.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon);
            builder.setLargeIcon(bitmap);
        } else {
            builder.setLargeIcon(largeIcon);
        }

        return builder.build();
    }
}
