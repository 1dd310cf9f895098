package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class CameraPreview extends TextureView {
    private static final String LOG_TAG = "CameraPreview";

    private int mSelectedRatioWidth = 0;
    private int mSelectedRatioHeight = 0;

    private Camera mCamera;

    public CameraPreview(Context context) {
        super(context);
    }
    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getSelectedRatioHeight() {
        return mSelectedRatioHeight;
    }

    public int getSelectedRatioWidth() {
        return mSelectedRatioWidth;
    }

    /**
     * If a ratio is selected via {@link #setAspectRatio(int, int)}, this overrides the normal
     * {@link TextureView} dimension setting behavior.
     * If no ratio is selected, the class will perform as expected.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero in either part means no ratio is selected. Returning here also keeps the
        // divisions below from dividing by zero.
        if (mSelectedRatioWidth == 0 || mSelectedRatioHeight == 0) {
            return;
        }

        // Each side is derived from the other and then capped at the available space. Example:
        // 1080x1920 with ratio 3:4 gives newWidth 1440, capped to 1080, and newHeight 1440, so
        // 1080x1440.
        int newWidth = (height * mSelectedRatioWidth) / mSelectedRatioHeight;
        int newHeight = (width * mSelectedRatioHeight) / mSelectedRatioWidth;

        if (width < newWidth) {
            newWidth = width;
        }

        if (height < newHeight) {
            newHeight = height;
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    /**
     * Configures the supplied camera with the best matching preview size, then starts the preview on this view.
     */
    @Deprecated
    public void refreshCamera(Camera camera, int targetWidth, int targetHeight) {
        SurfaceTexture surfaceTexture = getSurfaceTexture();

        mCamera = camera;
        Camera.Parameters params = mCamera.getParameters();

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        Size size = CameraUtils.findBestSize(previewSizes, targetWidth, targetHeight);

        Surface previewSurface = null;
        // With no surface texture yet, the camera is stored but not reconfigured or started.
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(size.getWidthAsInt(), size.getHeightAsInt());
            previewSurface = new Surface(surfaceTexture);
        }

        if (previewSurface == null) { return; }
        previewSurface.release();

        try {
            // The preview is stopped before the new preview size is applied below.
            mCamera.stopPreview();
        } catch (Exception e) {
            //the preview may not have been running
        }

        params.setPreviewSize(size.getWidthAsInt(), size.getHeightAsInt());
        mCamera.setParameters(params);

        // Important: Call startPreview() to start updating the preview
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d("SEESAW-PARENTS", "Error starting camera preview: " + e.getMessage());
        }

        // A new layout pass makes onMeasure apply the current ratio again.
        requestLayout();
        invalidate();
    }

    /**
     * Drops the reference to the bound camera.
     */
    @Deprecated
    public void releaseCamera() {
        mCamera = null;
    }

    /**
     * This need to be called to layout the aspect ratio to the current screen space.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     * @throws java.lang.IllegalArgumentException if either width or height < 0
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and clears the ratio, which restores default measuring.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mSelectedRatioWidth = width;
        mSelectedRatioHeight = height;

        Log.d(LOG_TAG, "Selected ratio dimensions set: width = " + mSelectedRatioWidth +
                " height = " + mSelectedRatioHeight);
        // During a layout pass, no second layout request is made.
        if (!isInLayout()) {
            requestLayout();
        }
    }
}
