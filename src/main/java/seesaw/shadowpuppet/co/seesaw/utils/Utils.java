package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.BuildConfig;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Stateless helpers shared across screens: orientation locking, opening links, time formatting,
 * device and build checks.
 */
public class Utils {

    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    /**
     * Result of a background job. Exactly one of the three methods is called, on the main thread.
     */
    public interface AsyncTaskCallback<T> {
        void success(T result);
        void error();
        void cancel();
    }

    /**
     * Asked each time a watched field changes; the answer decides whether a button is enabled.
     */
    public interface ConditionalCallback {
        boolean doesPass();
    }

    /**
     * Server ids are also used as folder and file names for downloads, so every character other
     * than a letter, digit, '-' or '_' becomes '_'. Example: "audio.1a/2b" gives "audio_1a_2b". A
     * null id stays null.
     */
    public static String cleanUpServerId(String serverId) {
        if (serverId == null) {
            return null;
        }
        return serverId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * Finds the Google sign-in button of the screen, if its layout has one, and starts the sign-in
     * flow of the given manager when it is tapped. Kindle Fire devices do not get the button.
     */
    public static void configureSignInWithGoogleButton(Activity activity, final GoogleLoginManager googleLoginManager) {
        View signInWithGoogleButton = activity.findViewById(R.id.sign_in_with_gplus_button);
        if (signInWithGoogleButton == null) {
            return;
        }
        if (isKindleFire()) {
            signInWithGoogleButton.setVisibility(View.GONE);
        } else {
            signInWithGoogleButton.setOnClickListener(v -> googleLoginManager.signInWithGoogle());
        }
    }

    /**
     * Rounded to the nearest pixel, so 1dp on a 1.5x screen gives 2.
     */
    public static int convertDpToPixel(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    /**
     * Formats a duration given in seconds as m:ss, or h:mm:ss from one hour up. Examples: 5 gives
     * "0:05", 754 gives "12:34", 3725 gives "1:02:05".
     */
    public static String formatTime(long timeInSeconds) {
        long hours = timeInSeconds / 3600;
        long minutes = (timeInSeconds % 3600) / 60;
        long seconds = timeInSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fractions of a second are truncated, so 12.9 formats as "0:12".
     */
    public static String formatTime(double timeInSeconds) {
        return formatTime((long) timeInSeconds);
    }

    /**
     * The installed version code, as stored with push registrations to detect app updates.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package, so this cannot happen.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * One "label: value" line each for the app, the device and the signed-in user, for support
     * emails and logs. The list is mutable, so callers may add lines to it.
     */
    public static List<String> getDebugInfo(Activity activity) {
        List<String> debugInfos = new ArrayList<>();

        String versionName = "unknown";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Keeps the placeholders.
        }
        debugInfos.add("App Version: " + versionName + " (" + versionCode + ")");
        debugInfos.add("Build Type: " + BuildConfig.BUILD_TYPE);
        debugInfos.add("Android Version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        debugInfos.add("Device: " + Build.MANUFACTURER + " " + Build.MODEL);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        debugInfos.add("Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " px, " + metrics.densityDpi + " dpi");
        debugInfos.add("Locale: " + Locale.getDefault().toString());

        Session session = Session.getInstance();
        debugInfos.add("Session Type: " + session.getSessionType());
        // Person and class lines are left out when nobody is signed in or no class is open.
        Person person = session.getPerson();
        if (person != null) {
            debugInfos.add("Person ID: " + person.personId);
        }
        MCClass classObject = session.getClassObject();
        if (classObject != null) {
            debugInfos.add("Class ID: " + classObject.classId);
        }

        return debugInfos;
    }

    /**
     * The timestamp is in seconds since the epoch. Recent times read relative ("5 minutes ago");
     * anything a week old or more shows the date. A time slightly in the future, from clock skew,
     * counts as now.
     */
    public static String getPrettyTime(double timestamp, Context context) {
        long now = System.currentTimeMillis();
        long timeInMillis = Math.min((long) (timestamp * 1000), now);

        if (now - timeInMillis >= DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.formatDateTime(context, timeInMillis,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        return DateUtils.getRelativeTimeSpanString(timeInMillis, now, DateUtils.SECOND_IN_MILLIS).toString();
    }

    /**
     * Decoded key/value pairs of the URI's query. A key without '=' gets an empty value, and a
     * repeated key keeps its last value. No query gives an empty map.
     */
    public static Map<String, String> getQueryParams(URI uri) {
        Map<String, String> queryParams = new HashMap<>();
        String query = uri.getRawQuery();
        if (StringUtils.isEmpty(query)) {
            return queryParams;
        }

        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int separatorIndex = param.indexOf('=');
            String key = separatorIndex >= 0 ? param.substring(0, separatorIndex) : param;
            String value = separatorIndex >= 0 ? param.substring(separatorIndex + 1) : "";
            queryParams.put(decodeQueryComponent(key), decodeQueryComponent(value));
        }
        return queryParams;
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isInLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Amazon tablets: the first model reports "Kindle Fire", later ones a model starting with
     * "KF". They have no Google Play services.
     */
    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    public static boolean isReleaseBuild() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    /**
     * Opens the URL in whatever app handles it, usually the browser. When nothing can open it, an
     * alert says so.
     */
    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting from a non-activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DialogUtils.showAlert(context, context.getString(R.string.dialog_cannot_open_link_title),
                    context.getString(R.string.dialog_cannot_open_link_message));
        }
    }

    /**
     * Opens the URL in Chrome, so that links this app also handles are shown in the browser rather
     * than routed back into the app. Without Chrome it falls back to openURL.
     */
    public static void openUrlInChrome(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(CHROME_PACKAGE_NAME);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            openURL(activity, url);
        }
    }

    /**
     * Locking keeps the orientation the activity has now, so a rotation cannot recreate it while
     * work is running; unlocking hands orientation back to the sensor and user settings. A null
     * activity, such as a weak reference already cleared, is ignored.
     */
    public static void setActivityOrientationLocked(boolean isLocked, Activity activity) {
        if (activity == null) {
            return;
        }
        if (isLocked) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private static String decodeQueryComponent(String component) {
        try {
            return URLDecoder.decode(component, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed escapes are kept as they came.
            return component;
        }
    }
}
