package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * Static helpers for the legacy camera API: picking sizes, turning the camera and its output to
 * match the display, and starting the system camera app.
 */
public class CameraUtils {

    private static final String LOG_TAG = "CameraUtils";

    /**
     * Request code of the system camera activity. Callers handle it as 110 in onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 110;

    /**
     * The file provider's authority is the package name with this suffix (see the manifest).
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    public static boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Starts the system camera with request code 110. With a path, the camera writes the full
     * photo to that file, handed over as a content URI of the app's file provider with write
     * permission; without one, the result carries only a small bitmap in the "data" extra.
     */
    public static void startCameraActivityForResult(Activity activity, String path) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (path != null) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX, new File(path));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * Creates an empty JPEG file under a random name in the cache directory and returns its path,
     * or null if it could not be created.
     */
    public static String createJpegFileinCacheDirectory(Context context) {
        try {
            File file = File.createTempFile(UUID.randomUUID().toString(), ".jpg", context.getCacheDir());
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to create a JPEG file in the cache directory", e);
            return null;
        }
    }

    /**
     * The largest size (by area) that fits within maxWidth x maxHeight. When none fits, the
     * smallest size is used. Example: from 1920x1080, 1280x720 and 640x480 with 1280x720 as the
     * bounds, 1280x720 is picked.
     */
    public static Size findBestSize(List<Camera.Size> sizes, int maxWidth, int maxHeight) {
        Camera.Size bestSize = null;
        Camera.Size smallestSize = null;
        for (Camera.Size size : sizes) {
            long area = (long) size.width * size.height;
            if (size.width <= maxWidth && size.height <= maxHeight) {
                if (bestSize == null || area > (long) bestSize.width * bestSize.height) {
                    bestSize = size;
                }
            }
            if (smallestSize == null || area < (long) smallestSize.width * smallestSize.height) {
                smallestSize = size;
            }
        }

        if (bestSize == null) {
            bestSize = smallestSize;
        }
        return new Size(bestSize.width, bestSize.height);
    }

    /**
     * The clockwise rotation of the back camera's image that makes it upright on the current
     * display, in degrees. For a sensor mounted at 90 this is 90 in portrait and 0 in landscape.
     */
    public static int getCameraRotation(Activity activity) {
        return getDisplayOrientation(activity, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The rotation, in degrees, to record into photos and videos from the camera so they play
     * upright for the current display rotation. The front camera turns the other way.
     */
    public static int getNormalizedMediaRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotationDegrees(activity);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Turns the camera preview so it is upright on the current display.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(getDisplayOrientation(activity, cameraId));
    }

    /**
     * Sets the rotation the camera writes into captured JPEGs. The parameters still have to be
     * passed to Camera.setParameters.
     */
    public static void normalizeRotation(Activity activity, int cameraId, Camera.Parameters parameters) {
        parameters.setRotation(getNormalizedMediaRotation(activity, cameraId));
    }

    /**************
     *
     * Helpers
     *
     **************/

    /**
     * The preview rotation for the camera. The front camera's preview is mirrored, so its angle is
     * mirrored as well.
     */
    private static int getDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotationDegrees(activity);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }

    private static int getDisplayRotationDegrees(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }
}
