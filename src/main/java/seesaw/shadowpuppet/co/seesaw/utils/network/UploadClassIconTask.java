/*
 * Shrinks a picked bitmap to fit 300 by 300, then JPEG-encodes it and Base64-encodes the bytes on
 * a background thread. On the main thread it uploads that string as the icon of the session's
 * current class through NetworkAdaptor and forwards the outcome to the listener.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import seesaw.shadowpuppet.co.seesaw.model.API.UpdateIconPictureResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class UploadClassIconTask extends AsyncTask<Bitmap, Integer, String> {

    public interface OnIconUploadedListener {
        void onIconUploaded(String url);
        void onIconUploadFailed(NetworkAdaptor.Error error);
    }

    /**
     * Held weakly so a running upload does not keep the Context alive. Success is forwarded only
     * while the Context is still reachable.
     */
    protected WeakReference<Context> mContextRef;
    protected OnIconUploadedListener mListener;

    public UploadClassIconTask(Context context, OnIconUploadedListener listener) {
        mContextRef = new WeakReference<>(context);
        mListener = listener;
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {

        // Only the first bitmap passed to execute is used.
        Bitmap originalBitmap = bitmaps[0];
        final int maxIconWidthHeight = 300;

        Bitmap bitmap = originalBitmap;
        if (originalBitmap.getHeight() > maxIconWidthHeight || originalBitmap.getWidth() > maxIconWidthHeight) {
            Matrix matrix = new Matrix();
            // CENTER keeps the aspect ratio, so 600x400 becomes 300x200. Images already within 300
            // on both sides are not scaled.
            matrix.setRectToRect(
                    new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()),
                    new RectF(0, 0, maxIconWidthHeight, maxIconWidthHeight),
                    Matrix.ScaleToFit.CENTER);
            bitmap = Bitmap.createBitmap(
                    originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        // With DEFAULT flags the Base64 text is wrapped with line breaks.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    @Override
    protected void onPostExecute(String base64ImgData) {

        NetworkAdaptor.APICallback<UpdateIconPictureResponse> callback =
                new NetworkAdaptor.APICallback<UpdateIconPictureResponse>() {

                    @Override
                    public void success(UpdateIconPictureResponse response) {
                        Context context = mContextRef.get();
                        if (context != null) {
                            mListener.onIconUploaded(response.url);
                        }
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // Unlike success, a failure reaches the listener even after the Context
                        // has been collected.
                        mListener.onIconUploadFailed(error);
                    }
                };

        Session session = Session.getInstance();
        NetworkAdaptor.uploadClassIconPicture(session.getClassObject().classId, base64ImgData, callback);
    }
}
