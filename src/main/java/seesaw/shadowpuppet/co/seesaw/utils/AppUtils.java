/*
 * Gathers app-wide helpers: a shared partial wake lock, screen-on flags, sign-out, navigation back
 * to the class main screen, resource URIs, and checks for tablet, foreground state and layout
 * type. The wake lock is one static object shared by acquireWakeLock and releaseWakeLock. Sign-out
 * first unregisters push notifications while the session still has a person. It then clears
 * feature flags, network and session state and restarts at the welcome screen.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotificationsManager;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AppUtils {

	private final static String LOG_TAG = "AppUtils";

	private static final String WAKE_LOCK_TAG = "DrawingRecordingWakeLock";

	// shared so that releaseWakeLock frees the lock taken by acquireWakeLock
	private static PowerManager.WakeLock drawingWakeLock;

	/**
	 * The lock is created lazily once and then reused; because it is not reference counted, a
	 * single release frees it however many times it was acquired. The tag, which defaults to the
	 * context's class name, is used only for the log line.
	 */
	public static void acquireWakeLock(Context context, String tag) {
		if (StringUtils.isEmpty(tag)) {
			tag = context.getClass().getName();
		}
		try {
			if (drawingWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				drawingWakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
				drawingWakeLock.setReferenceCounted(false);
			}
			drawingWakeLock.acquire();
		} catch (Exception e) {
			Log.d(tag, "Acquire wake lock failed, already held");
		}

	}

	public static void disableKeepScreenOn(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The three flags make the welcome screen the new root of a fresh task, so no signed-in screen
	 * stays reachable through back. The application context keeps the launch independent of this
	 * activity; starting from a non-activity context requires NEW_TASK.
	 */
	private static void doSignOut(Activity activity) {
		FeatureFlagManager.getInstance().handleUserLogOut();
		NetworkAdaptor.logout(null);
		Session.getInstance().logout();

		Context context = activity.getApplicationContext();

		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(intent);

		Log.d(LOG_TAG, "Logged out");
	}

	public static void enableKeepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void finishActivityToClassMain(Context context) {
		Intent launchIntent = new Intent(context, ClassMainActivity.class);
		// CLEAR_TOP finishes every activity above an existing class main screen instead of
		// stacking a new one on top.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(launchIntent);
	}

	public static int getStatusBarHeight(Activity activity) {
		int statusBarHeight = 0;
		// Looks up the platform dimen by name; when it is absent the identifier is 0 and the
		// height stays 0.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	public static Uri getUriFromResource(Context context, int resourceId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
				"://" + context.getResources().getResourcePackageName(resourceId)
				+ '/' + context.getResources().getResourceTypeName(resourceId)
				+ '/' + context.getResources().getResourceEntryName(resourceId) );
	}

	public static Uri getUriFromString(Context context, String path) {
		// The path is appended directly after the scheme with no separator, so callers must supply
		// the :// and everything after it.
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
				path);
	}


	public static boolean isAppInForeground() {
		// True while the application's activity counter is above zero.
		return SeesawApplication.getActivityCount() > 0;
	}

	public static boolean isBottomTabLayout(Context context) {
		Session session = Session.getInstance();
		Session.LayoutType layoutType = session.getLayoutType();
		// The layout type is computed once per valid session and cached on it; a null context or
		// an invalid session leaves it UNKNOWN, which returns false. Example: a non-parent session
		// on a tablet is stored as RIGHT_PANEL and returns false, while a parent session on a
		// tablet becomes BOTTOM_TAB and returns true.
		if (session.hasValidSession() && layoutType == Session.LayoutType.UNKNOWN && context != null) {
			// determine if it any of the tablet layouts
			if(!session.isParentSession() && isTablet(context)) {
				layoutType = Session.LayoutType.RIGHT_PANEL;
			}
			else {
				layoutType = Session.LayoutType.BOTTOM_TAB;
			}
			session.setLayoutType(layoutType);
		}

		return layoutType == Session.LayoutType.BOTTOM_TAB;
	}

	public static boolean isPlayServicesEnabled(Context context) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int result = apiAvailability.isGooglePlayServicesAvailable(context);
		return (result == ConnectionResult.SUCCESS);
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static void releaseWakeLock(Context context, String tag) {
		if (StringUtils.isEmpty(tag)) {
			tag = context.getClass().getName();
		}
		try {
			if (drawingWakeLock != null) {
				drawingWakeLock.release();
			}
		} catch (Exception e) {
			Log.d(tag, "Release wake lock failed, already released");
		}
	}

	public static void signOut(Activity activity) {
		// The person id is read before doSignOut clears the session, since the server
		// unregistration needs it.
		String personId = Session.getInstance().getPerson() != null
				? Session.getInstance().getPerson().personId : "";

		if (isPlayServicesEnabled(activity) && !StringUtils.isEmpty(personId)) {
			FCMNotificationsManager.getInstance().unregisterFromServer(activity, personId, null);
		}

		doSignOut(activity);
	}
}
