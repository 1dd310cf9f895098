/*
 * Checks and requests Android runtime permissions, then reads the results the system sends back.
 * Each request helper first checks whether every requested permission is already granted. If so,
 * it runs the granted callback at once. Otherwise it asks the system under a fixed request code
 * and returns, and the outcome arrives later in the caller's onRequestPermissionsResult. The
 * caller matches that code and passes the grant results to the matching handle...Result method,
 * which runs the granted or denied callback or shows a settings alert. The request code constants
 * are the link between the two halves.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import seesaw.shadowpuppet.co.seesaw.R;

public class AppPermissionsUtils {

    /**
     * Request codes that the system echoes back with the result; callers compare the code they
     * receive against these to pick the matching handle...Result method, so each value must stay
     * distinct.
     */
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 100;
    public static final int REQUEST_CODE_VIDEO_CAMERA_PERMISSION = 101;
    public static final int REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION = 102;
    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSION = 103;

    public static boolean hasCameraPermission(Activity activity) {
        return hasPermission(activity, Manifest.permission.CAMERA);
    }

    /**
     * Only PERMISSION_GRANTED counts as held; a denial or any other result returns false.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true because
     * nothing is missing.
     */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the camera is already allowed the callback runs synchronously here; otherwise it does
     * not run now, and the caller must handle REQUEST_CODE_CAMERA_PERMISSION in its result
     * callback.
     */
    public static void requestCameraPermission(
            Activity activity,
            Runnable onGrantedCallback) {
        requestPermission(activity, Manifest.permission.CAMERA, REQUEST_CODE_CAMERA_PERMISSION, onGrantedCallback);
    }

    public static void requestDownloadItemPermission(
            Activity activity,
            Runnable onGrantedCallback) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION, onGrantedCallback);
    }

    /**
     * Fragment variant, so the permission result is delivered to the fragment and not only to its
     * host activity.
     */
    public static void requestDownloadItemPermission(
            Fragment fragment,
            Runnable onGrantedCallback) {
        requestPermission(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION, onGrantedCallback);
    }

    public static void requestMicrophonePermission(
            Activity activity,
            Runnable onGrantedCallback) {
        requestPermission(activity, Manifest.permission.RECORD_AUDIO, REQUEST_CODE_RECORD_AUDIO_PERMISSION, onGrantedCallback);
    }

    private static void requestPermission(
            Activity activity,
            String permission,
            int requestCode,
            Runnable onGrantedCallback) {
        if (hasPermission(activity, permission)) {
            if (onGrantedCallback != null) {
                onGrantedCallback.run();
            }
        } else {
            // onGrantedCallback is not kept on this path; only the request code carries the
            // request forward to the result callback.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    private static void requestPermission(
            Fragment fragment,
            String permission,
            int requestCode,
            Runnable onGrantedCallback) {
        // The grant check needs a Context, so it uses the host activity, which is non-null only
        // while the fragment is attached.
        Activity activity = fragment.getActivity();
        if(hasPermission(activity, permission)) {
            if (onGrantedCallback != null) {
                onGrantedCallback.run();
            }
        } else {
            // From API 23 the platform fragment can request permissions itself; below that,
            // FragmentCompat issues the request on the fragment's behalf.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.requestPermissions(new String[] {permission}, requestCode);
            }
            else {
                FragmentCompat.requestPermissions(fragment, new String[]{permission}, requestCode);
            }
        }
    }

    private static void requestPermissions(
            Activity activity,
            String[] permissions,
            int requestCode,
            Runnable onGrantedCallback) {
        // The request is skipped only if every permission in the array is already granted; if even
        // one is missing, the whole array is requested again, including those already granted.
        if (hasPermissions(activity, permissions)) {
            if (onGrantedCallback != null) {
                onGrantedCallback.run();
            }
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void requestVideoCameraPermission(
            Activity activity,
            Runnable onGrantedCallback) {
        // Video needs both camera and microphone, so both go into one request under
        // REQUEST_CODE_VIDEO_CAMERA_PERMISSION, and the result holds one grant entry per
        // permission.
        requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_VIDEO_CAMERA_PERMISSION, onGrantedCallback);
    }

    // ------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------

    public static void handleCameraPermissionResult(
            Activity activity,
            int[] grantResults,
            Runnable onGrantedCallback,
            Runnable onDeniedCallback) {
        // This list must match what requestCameraPermission asked for, because it is used only to
        // test whether the system would still show the request dialog.
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        handlePermissionResult(
                activity,
                permissions,
                grantResults,
                onGrantedCallback,
                onDeniedCallback,
                R.string.dialog_app_permissions_camera_disabled_title,
                R.string.dialog_app_permissions_camera_disabled_message);
    }

    public static void handleItemDownloadPermissionResult(
            Activity activity,
            int[] grantResults,
            Runnable onGrantedCallback,
            Runnable onDeniedCallback) {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        handlePermissionResult(
                activity,
                permissions,
                grantResults,
                onGrantedCallback,
                onDeniedCallback,
                R.string.dialog_app_permissions_item_download_disabled_title,
                R.string.dialog_app_permissions_storage_write_disabled_message);
    }

    /**
     * Chooses among three outcomes. If every grant result is granted, the granted callback runs.
     * If any result is a denial and the system would still show a rationale for at least one
     * permission (it was denied without "don't ask again"), only the denied callback runs. If no
     * permission can be asked again, a settings alert is shown and the denied callback runs from
     * it. Example: video with results {GRANTED, DENIED} and a rationale available for CAMERA runs
     * onDeniedCallback directly.
     */
    private static void handlePermissionResult(
            Activity activity,
            String[] permissions,
            int[] grantResults,
            Runnable onGrantedCallback,
            Runnable onDeniedCallback,
            int dialogTitleResId,
            int dialogMessageResId) {
        boolean hasAtLeastOnePermissionToAskAgain = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                hasAtLeastOnePermissionToAskAgain = true;
                break;
            }
        }

        // An empty result array is treated as a denial and goes through the same rationale check
        // as a refused permission.
        if (grantResults.length > 0) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                if (onGrantedCallback != null) {
                    onGrantedCallback.run();
                }
            } else {
                if (!hasAtLeastOnePermissionToAskAgain) {
                    showSettingsPermissionAlert(activity, onDeniedCallback, dialogTitleResId, dialogMessageResId);
                } else {
                    if (onDeniedCallback != null) {
                        onDeniedCallback.run();
                    }
                }
            }
        } else {
            if (!hasAtLeastOnePermissionToAskAgain) {
                showSettingsPermissionAlert(activity, onDeniedCallback, dialogTitleResId, dialogMessageResId);
            } else {
                if (onDeniedCallback != null) {
                    onDeniedCallback.run();
                }
            }
        }
    }

    public static void handleVideoPermissionResult(
            Activity activity,
            int[] grantResults,
            Runnable onGrantedCallback,
            Runnable onDeniedCallback) {
        String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        handlePermissionResult(
                activity,
                permissions,
                grantResults,
                onGrantedCallback,
                onDeniedCallback,
                R.string.dialog_app_permissions_video_camera_disabled_title,
                R.string.dialog_app_permissions_video_camera_disabled_message);
    }

    public static void handleMicrophonePermissionResult(
            Activity activity,
            int[] grantResults,
            Runnable onGrantedCallback,
            Runnable onDeniedCallback) {
        String[] permissions = new String[] {Manifest.permission.RECORD_AUDIO};
        handlePermissionResult(
                activity,
                permissions,
                grantResults,
                onGrantedCallback,
                onDeniedCallback,
                R.string.dialog_app_permissions_microphone_disabled_title,
                R.string.dialog_app_permissions_microphone_disabled_message);
    }

    // ------------------------------------------------------------
    // private methods
    // ------------------------------------------------------------

    private static void showSettingsPermissionAlert(
            Activity activity,
            final Runnable onDeniedCallback,
            int dialogTitleResId,
            int dialogMessageResId) {
        // The alert cannot be cancelled, so the user must press its button, whose click handler
        // runs the denied callback if one was given.
        DialogUtils.showAlert(
                activity,
                activity.getString(dialogTitleResId),
                activity.getString(dialogMessageResId),
                view -> {
                    if (onDeniedCallback != null) {
                        onDeniedCallback.run();
                    }
                }).setCancellable(false);
    }
}
