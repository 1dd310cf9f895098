package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Scales a bitmap to fit 300x300 in the background and hands it back for the public profile.
 * The photo itself is sent later, when the profile is saved.
 */
public class UploadPublicProfileIconTask extends AsyncTask<Bitmap, Integer, Bitmap> {

    public interface OnProfileIconUploadedListener {
        void onIconUploaded(Bitmap icon);
        void onIconUploadFailed(NetworkAdaptor.Error err);
    }

    /**
     * Held weakly so the task does not keep the context alive; the result is delivered only while
     * the context still exists.
     */
    protected WeakReference<Context> mContextRef;
    protected OnProfileIconUploadedListener mListener;

    public UploadPublicProfileIconTask(Context context, OnProfileIconUploadedListener listener) {
        mContextRef = new WeakReference<>(context);
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {

        // Only the first bitmap is used.
        Bitmap originalBitmap = bitmaps[0];
        final int maxIconWidthHeight = 300;

        Bitmap bitmap = originalBitmap;
        if (originalBitmap.getHeight() > maxIconWidthHeight || originalBitmap.getWidth() > maxIconWidthHeight) {
            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio; images up to 300 on both sides are used unscaled.
            matrix.setRectToRect(
                    new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                    new RectF(0, 0, maxIconWidthHeight, maxIconWidthHeight),
                    Matrix.ScaleToFit.CENTER);
            bitmap = Bitmap.createBitmap(
                    originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap icon) {
        Context context = mContextRef.get();
        if (context != null) {
            mListener.onIconUploaded(icon);
        }
    }
}
