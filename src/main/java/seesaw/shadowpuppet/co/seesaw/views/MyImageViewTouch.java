/*
 * A zoomable image view whose minimum zoom is fixed at 1. While scaling is enabled, a single tap
 * animates back to scale 1, and a double tap toggles between scale 1 and a zoom-in clamped to the
 * scale range. After every matrix change it tells an optional listener whether the image sits at
 * its resting scale, as judged by isCentered.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MyImageViewTouch extends ImageViewTouch implements ImageViewTouch.OnImageViewTouchSingleTapListener {

    public interface ImageMatrixChangedListener {
        void onImageMatrixChanged(Boolean scale100Percent);
    }

    // member vars

    private ImageMatrixChangedListener mImageMatrixChangedListener = null;
    private boolean mIsScalable = true;

    /**
     * Duration in milliseconds for both the single-tap and double-tap zoom animations.
     */
    private int DEFAULT_ANIMATION_DURATION_MS = 500;

    public MyImageViewTouch(Context context, AttributeSet attr) {
        super(context, attr);
        setDoubleTapEnabled(false);
        setSingleTapListener(this);
    }

    public ImageMatrixChangedListener getImageMatrixChangedListener() {
        return mImageMatrixChangedListener;
    }

    public boolean isCentered()
    {
        // The resting scale is 1 unless the maximum scale is below the minimum, e.g. max 0.8 and
        // min 1 gives 0.8.
        float paddingScale = getMaxScale() < getMinScale() ? getMaxScale() : 1;
        return getScale() == paddingScale;
    }

    public boolean isScalable() {
        return mIsScalable;
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        if (mImageMatrixChangedListener != null) {
            mImageMatrixChangedListener.onImageMatrixChanged(isCentered());
        }
    }

    @Override
    public void onSingleTapConfirmed() {
        if (mIsScalable)
            zoomToDefaultScale();
    }

    private void zoomToDefaultScale() {
        zoomTo(1, DEFAULT_ANIMATION_DURATION_MS);
        invalidate();
    }

    @Override
    protected float computeMinZoom() {
        return 1;
    }

    @Override
    protected GestureDetector.OnGestureListener getGestureListener()   {
        return new ImageViewTouch.GestureListener() {
            @Override
            public boolean onDoubleTap (MotionEvent event) {
                if (mIsScalable) {
                    float currentScale = getScale();
                    // Any scale other than 1 returns to 1; only at scale 1 does a double tap zoom
                    // in.
                    if (currentScale != 1) {
                        zoomToDefaultScale();
                    } else {
                        float targetScale = onDoubleTapPost(currentScale, getMaxScale(), getMinScale());
                        // The library's suggested target is clamped into the allowed range, e.g. 4
                        // with min 1 and max 3 becomes 3, and the zoom centres on the tap point.
                        targetScale = Math.min(getMaxScale(), Math.max(targetScale, getMinScale()));
                        zoomTo(targetScale, event.getX(), event.getY(), DEFAULT_ANIMATION_DURATION_MS);
                        invalidate();
                    }
                }
                return super.onDoubleTap(event);
            }
        };
    }
    public void setImageMatrixChangedListener(ImageMatrixChangedListener mImageMatrixChangedListener) {
        this.mImageMatrixChangedListener = mImageMatrixChangedListener;
    }
    public void setIsScalable(boolean mIsScalabel) {
        this.mIsScalable = mIsScalabel;
    }

}
