/*
 * Sets up app-wide services when the process starts: crash reporting, the image loader, the
 * session, feature flags, app config, the item download and seen-state managers, a one-time device
 * registration, and an Android O notification channel. A local broadcast receiver turns incoming
 * push notifications into updates of the family or classroom notification counters, depending on
 * which kind of session is active. Activity lifecycle callbacks count the started activities, and
 * a trim-memory signal marks the app as backgrounded, so the next resumed activity triggers a
 * dashboard refresh. Version name, build number and bundle ID are captured at startup for the
 * getters.
 */
package seesaw.shadowpuppet.co.seesaw;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemsSeemStateManager;
import seesaw.shadowpuppet.co.seesaw.utils.MemoryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SeesawApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "SeesawApplication";
    /**
     * Activities started but not yet stopped; static so getActivityCount can read it without the
     * application instance.
     */
    private static int mActivityCount = 0;
    /**
     * Set when the UI is hidden or memory is fully trimmed, and cleared by the next resumed
     * activity.
     */
    private boolean mIsInBackground;

    private String mBundleId = null;
    /**
     * Stays 0, and mVersionName null, if the package lookup in onCreate fails.
     */
    private int mBuildNumber = 0;
    private String mVersionName;

    // Private broadcast receiver that listens for push messages locally. This is registered and un-registered within
    //  this Application instance.
    private BroadcastReceiver mServerNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a notification extra are ignored; a session that is neither parent
            // nor classroom also drops the notification.
            FCMNotification fcmNotification = (FCMNotification) intent.getSerializableExtra("notification");
            if (fcmNotification == null) return;
            Session session = Session.getInstance();
            if (session.isParentSession()) {
                handleFamilyPushNotification(fcmNotification);
            } else if (session.isClassroomAppSession()) {
                handleClassPushNotification(fcmNotification);
            }
        }
    };

    private void handleClassPushNotification(FCMNotification fcmNotification) {
        ClassNotificationCountManager classNotificationCountManager = ClassNotificationCountManager.getInstance();
        if (!StringUtils.isEmpty(fcmNotification.getConversationId())) {
            // Reads the current session's class object, so a conversation notification expects
            // both a class ID and a selected class.
            boolean isClassConversation = fcmNotification.getClassId().equals(Session.getInstance().getClassObject().id());
            classNotificationCountManager.addCountToConversationCountMap(fcmNotification.getClassId(), isClassConversation);
        }
        if (fcmNotification.hasUnseenItems()) {
            Map unseenItemsMap = fcmNotification.getUnseenItemsMap();
            // The unseen-items map is reduced to a single total by the shared counting helper
            // before the total is updated.
            int unseenItemsCount = AbstractNotificationCountManager.getNotificationMapCount(unseenItemsMap);
            classNotificationCountManager.updateTotalUnseenItemsCount(unseenItemsCount, false);
        }
        // -1 is treated as no count in the payload, so the stored total is left as it is.
        if (fcmNotification.getNotificationCount() != -1) {
            classNotificationCountManager.updateTotalUnseenNotificationsCount(fcmNotification.getNotificationCount(), false);
        }

        // One change event is pushed after all the counters above are updated, whatever branches
        // ran.
        classNotificationCountManager.pushOnTotalNotificationCountChanged();
    }

    private void handleFamilyPushNotification(FCMNotification fcmNotification) {
        FamilyNotificationCountManager familyNotificationCountManager = FamilyNotificationCountManager.getInstance();

        if (!StringUtils.isEmpty(fcmNotification.getConversationId())) {
            // The manager returns its per-conversation counts after incrementing this
            // conversation, and their sum becomes the unread message count.
            Map incrementedTotal = familyNotificationCountManager.addCountToConversationCountMap(fcmNotification.getConversationId());
            // An inbox refresh is requested only for notifications tied to a conversation.
            familyNotificationCountManager.updateTotalUnreadConversationMessagesCount(incrementedTotal);
            familyNotificationCountManager.pushRequestRefreshInboxEvent();
        }

        if (fcmNotification.hasUnseenItems()) {
            Map unseenItemsMap = fcmNotification.getUnseenItemsMap();
            int unseenItemsCount = AbstractNotificationCountManager.getNotificationMapCount(unseenItemsMap);
            familyNotificationCountManager.updateFamTotalUnseenItemsCount(unseenItemsCount, false);
        }
        if (fcmNotification.getNotificationCount() != -1) {
            familyNotificationCountManager.updateFamTotalUnseenNotificationsCount(fcmNotification.getNotificationCount(), false);
        }
    }


    /**
     * For API 26 (Android O) and above, the notification ALL_CHANNEL_ID needs to be created
     */
    private void createNotificationChannelForApi26Plus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the NotificationChannel
            CharSequence name = getString(R.string.all_notifications_channel_title);
            String description = getString(R.string.all_notifications_channel_description);
            // Default importance lets notifications make sound without appearing as heads-up.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(FCMNotification.ALL_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static int getActivityCount() {
        return mActivityCount;
    }

    static {
        // Runs once when the class loads, before any activity can inflate vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.Builder builder = new Crashlytics.Builder();
        builder.a(new com.crashlytics.android.answers.Answers());
        Fabric.a(this , builder.a());

        MemoryUtils.logAppMemoryStats(this);

        // Registered early so activities started from here on are counted.
        this.registerActivityLifecycleCallbacks(this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // The session, feature flags and config are set up before the managers start and before
        // the receiver that reads the session is registered.
        Session.getInstance().setup(this);

        FeatureFlagManager.getInstance().setup(this);

        AppConfig.getInstance().setup(this);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mBuildNumber = packageInfo.versionCode;
            mVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Taken from a string resource, not from the package name.
        mBundleId = getString(R.string.bundle_id_release);

        ItemDownloadManager itemDownloadManager = ItemDownloadManager.getInstance();
        itemDownloadManager.start(this);

        ItemsSeemStateManager itemsSeemStateManager = ItemsSeemStateManager.getInstance();
        itemsSeemStateManager.start();

        registerDevice();

        // Matches the receiver declared above; only broadcasts with this action inside the app
        // reach it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mServerNotificationReceiver, new IntentFilter("RECEIVED_SERVER_NOTIFICATION_EVENT"));

        createNotificationChannelForApi26Plus();
    }

    @Override
    public void onTerminate() {
        // Undoes the registrations and starts from onCreate; Android does not call this on
        // production devices, so it is not a reliable cleanup point.
        super.onTerminate();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mServerNotificationReceiver);

        ItemDownloadManager.getInstance().shutdown();

        ItemsSeemStateManager.getInstance().stop();

        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.e("Low Memory", "onLowMemory() called");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Either level means the app's UI is no longer visible, which is taken as going to the
        // background.
        if (level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_COMPLETE) {
            mIsInBackground = true;
        }
    }

    private void registerDevice() {
        // The flag is written only on success, so a failed registration is tried again on the next
        // process start.
        final SharedPreferences sharedPreferences = getSharedPreferences("SEESAW-PARENTS", Activity.MODE_PRIVATE);
        boolean hasRegisteredDevice = sharedPreferences.getBoolean("HAS_REGISTERED_DEVICE", false);
        if (!hasRegisteredDevice) {
            NetworkAdaptor.registerDevice(new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse result) {
                    sharedPreferences.edit().putBoolean("HAS_REGISTERED_DEVICE", true).apply();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    Log.d(LOG_TAG, "error registering device");
                }
            });
        }
    }

    //region ActivityLifecycleCallbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement in onActivityStopped; for example, opening a second activity
        // over the first briefly makes the count 2, then 1 once the first stops.
        mActivityCount++;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Only the first resume after backgrounding refreshes the dashboard; the result callbacks
        // do nothing here.
        if (mIsInBackground) {
            mIsInBackground = false;
            Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
                @Override
                public void sessionWillMergeDashboardInfo() {

                }

                @Override
                public void sessionDidMergeDashboardInfo() {

                }

                @Override
                public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {

                }
            });
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    //endregion

    public String getVersionName() {
        return mVersionName;
    }

    public int getBuildNumber() {
        return mBuildNumber;
    }

    public String getBundleId() {
        return mBundleId;
    }
}
