/*
 * Records app state for crash reports and sends analytics events through Firebase, using one
 * shared instance returned by getInstance. start must run first: it stores the application context
 * that getAnalyticsInstance and the resource-based logCameraFailure depend on, and it turns on
 * Crashlytics collection. Crashlytics custom keys carry state that goes with later crash reports:
 * session, tab, deep link and conversation. The camera, dialog and screen methods log Analytics
 * events instead. Dialog and screen methods all log the "screen_view" event and differ only in
 * which bundle key they fill.
 */
package seesaw.shadowpuppet.co.seesaw.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsAndCalendarContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.HomeItemsFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class Crashlytics {

    private static final String CLASS_ID_KEY = "class_id";
    private static final String ROLE_KEY = "user_role";

    private static final String DEEP_LINK_TYPE_KEY = "deep_link_type";

    private static final String TO_TAB_KEY = "to_tab";
    private static final String FROM_TAB_KEY = "from_tab";

    private static final String CONVERSATION_ID_KEY = "conversation_id";

    private static final String CAMERA_TYPE_KEY = "camera_type";
    private static final String CAMERA_ERROR_KEY = "camera_error";

    private static final String CAMERA_EVENT_KEY = "camera_event";
    private static final String DIALOG_SHOWN_KEY = "dialog_shown";
    private static final String DIALOG_DISMISSED_KEY = "dialog_dismissed";

    private static final String IS_ON_BLOG_FEED_KEY = "is_on_blog_feed";

    private static Crashlytics ourInstance = new Crashlytics();

    /**
     * Static and set only by start, so the Analytics methods and logCameraFailure(int) depend on
     * start having been called.
     */
    private static Context mApplicationContext;

    /**
     * The value stored for user id, role and class id when there is no valid session.
     */
    private String SIGNED_OUT_VALUE = "not_signed_in";

    private static FirebaseAnalytics getAnalyticsInstance() {
        return FirebaseAnalytics.getInstance(mApplicationContext);
    }

    private static FirebaseCrashlytics getCrashlyticsInstance() {
        return FirebaseCrashlytics.getInstance();
    }

    public static Crashlytics getInstance() {
        return ourInstance;
    }

    public void start(Context context) {
        mApplicationContext = context;
        getCrashlyticsInstance().setCrashlyticsCollectionEnabled(true);
    }

    public void clearConversationId() {
        // Overwrites the key with an empty string instead of removing it, so the key stays present
        // in later reports.
        getCrashlyticsInstance().setCustomKey(CONVERSATION_ID_KEY, "");
    }

    public void logCameraFailure(String cameraErrorMessage) {
        FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        // The camera type is read from the flag at logging time, so it reports the flag's value
        // when the failure happens.
        bundle.putString(CAMERA_TYPE_KEY, FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("android-use-camera-x-for-photos") ? "cameraX" : "camera2");
        bundle.putString(CAMERA_ERROR_KEY, cameraErrorMessage);

        analyticsInstance.logEvent(CAMERA_EVENT_KEY, bundle);
    }

    public void logCameraFailure(int cameraErrorMessageResource) {
        // Resolves the string resource through the stored application context, then logs it the
        // same way as the string overload.
        this.logCameraFailure(mApplicationContext.getResources().getString(cameraErrorMessageResource));
    }

    public void logConversationId(String conversationId) {
        getCrashlyticsInstance().setCustomKey(CONVERSATION_ID_KEY, conversationId);
    }

    public void logDeepLinkType(DeepLinkingController.DeepLinkingResult deepLinkingResult) {
        String deepLinkingResultType;

        // The null cases get their own labels, so a report can tell a missing result
        // ("null_deep_link") from one without a type ("null_type").
        if (deepLinkingResult == null) {
            deepLinkingResultType = "null_deep_link";
        } else if (deepLinkingResult.type == null) {
            deepLinkingResultType = "null_type";
        } else {
            deepLinkingResultType = deepLinkingResult.type.toString();
        }

        getCrashlyticsInstance().setCustomKey(DEEP_LINK_TYPE_KEY, deepLinkingResultType);
    }

    public void logDialogDismissed(Object dialog) {
        FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        // Only the simple class name is logged, so classes with the same name in different
        // packages look the same in the event.
        bundle.putString(DIALOG_DISMISSED_KEY, dialog.getClass().getSimpleName());
        analyticsInstance.logEvent("screen_view", bundle);
    }

    public void logDialogDismissed(String className) {
        FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_DISMISSED_KEY, className);
        analyticsInstance.logEvent("screen_view", bundle);
    }

    public void logDialogShown(Object dialog) {
        FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_SHOWN_KEY, dialog.getClass().getSimpleName());
        analyticsInstance.logEvent("screen_view", bundle);
    }

    public void logDialogShown(String className) {
        FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_SHOWN_KEY, className);
        analyticsInstance.logEvent("screen_view", bundle);
    }

    /**
     * The two excluded container types log nothing. Every other object logs its simple class name
     * under "screen_class".
     */
    public void logScreen(Object object) {
        if (!(object instanceof ClassMainActivity) && !(object instanceof FeedItemsAndCalendarContainerFragment)) {
            FirebaseAnalytics analyticsInstance = getAnalyticsInstance();
            Bundle bundle = new Bundle();

            if (object instanceof HomeItemsFragment) {
                // Only home items fragments add the blog-feed flag, which is read from the
                // session's current feed filters.
                bundle.putBoolean(IS_ON_BLOG_FEED_KEY, Session.getInstance().getFeedFilters().isBlogFeed());
            }

            bundle.putString("screen_class", object.getClass().getSimpleName());

            analyticsInstance.logEvent("screen_view", bundle);
        }
    }

    public void logSessionInformation() {
        FirebaseCrashlytics crashlyticsInstance = getCrashlyticsInstance();
        Session sessionInstance = Session.getInstance();

        // Example: with a valid session but no class object, class_id becomes "none". Without a
        // valid session, all three values are "not_signed_in".
        String classId = SIGNED_OUT_VALUE;
        String personId = SIGNED_OUT_VALUE;
        String serverRole = SIGNED_OUT_VALUE;

        if (sessionInstance.hasValidSession()) {
            MCClass mcClass = sessionInstance.getClassObject();
            classId = mcClass != null ? mcClass.id() : "none";
            Person person = sessionInstance.getPerson();
            personId = person != null ? person.id() : "none";
            serverRole = sessionInstance.getCurrentServerRole();
        }

        // The person id becomes the Crashlytics user id, while role and class are stored as custom
        // keys.
        crashlyticsInstance.setUserId(personId);
        crashlyticsInstance.setCustomKey(ROLE_KEY, serverRole);
        crashlyticsInstance.setCustomKey(CLASS_ID_KEY, classId);
    }

    public void logTabSelection(Session.MenuType to, Session.MenuType from) {
        FirebaseCrashlytics crashlyticsInstance = getCrashlyticsInstance();

        // A null tab is recorded as the literal string "null", so both keys are always written.
        String fromValue = "null";
        String toValue =  "null";

        if (from != null) {
            fromValue = from.toString();
        }

        if (to != null) {
            toValue = to.toString();
        }

        crashlyticsInstance.setCustomKey(FROM_TAB_KEY, fromValue);
        crashlyticsInstance.setCustomKey(TO_TAB_KEY, toValue);
    }
}
