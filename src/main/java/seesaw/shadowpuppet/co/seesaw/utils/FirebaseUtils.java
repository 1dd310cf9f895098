/*
 * Sends usage events to Firebase Analytics. The orientation event needs a valid Session and throws
 * an AssertionError without one. It is named from the screen, so "feed" gives
 * "feed_screen_orientation", and it carries two parameters: whether the current configuration is
 * landscape and the session type. The other public methods log fixed event names with no
 * parameters through logBasicEvent.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseUtils {
  /* Firebase Analytics event parameter keys */
  private final static String FB_EVENT_KEY_SESSION_TYPE = "session_type";
  private final static String FB_EVENT_KEY_IS_LANDSCAPE = "is_landscape";
  
  /* Firebase Analytics event parameter values */
  private final static String FB_EVENT_VALUE_SESSION_TYPE_TEACHER = "teacher";
  private final static String FB_EVENT_VALUE_SESSION_TYPE_PARENT = "parent";
  private final static String FB_EVENT_VALUE_SESSION_TYPE_STUDENT = "student";

  public static void logAuthenticatedScreenOrientationInfo(final Context context, final String screenName) {
    Session session = Session.getInstance();

    // The session check runs before anything else, so no event is built or logged for an
    // unauthenticated session.
    if (!session.hasValidSession()) {
      throw new AssertionError("You must have an authenticated session to call this function");
    }

    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    Bundle params = new Bundle();
    boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    params.putBoolean(FB_EVENT_KEY_IS_LANDSCAPE, isLandscape);
    // Teacher is checked first, then parent, and any other valid session is reported as "student".
    params.putString(FB_EVENT_KEY_SESSION_TYPE,
        session.isTeacherSession() ? FB_EVENT_VALUE_SESSION_TYPE_TEACHER : (session.isParentSession() ? FB_EVENT_VALUE_SESSION_TYPE_PARENT : FB_EVENT_VALUE_SESSION_TYPE_STUDENT));

    firebaseAnalytics.logEvent(screenName + "_screen_orientation", params);
  }

  public static void logBasicEvent(final Context context, final String event) {
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    // A null Bundle logs the event with no parameters.
    firebaseAnalytics.logEvent(event, null);
  }

  public static void logTeacherAccountCreatedEvent(final Context context) {
    logBasicEvent(context, "teacher_account_created");
  }

  public static void logParentAccountCreatedEvent(final Context context) {
    logBasicEvent(context, "family_account_created");
  }

  public static void logContributeBannerClicked(final Context context) {
    logBasicEvent(context, "clicked_contribute_banner");
  }
}
