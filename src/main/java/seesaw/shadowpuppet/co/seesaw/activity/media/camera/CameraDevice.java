/*
 * Contract both camera backends follow: open by an id, then release.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;

public interface CameraDevice {
    <T> void openCamera(Activity activity, T cameraId);
    void releaseCamera();
}
