/*
 * Loads a draft item's image into a bitmap on a background thread and rotates it by the EXIF
 * orientation read from a temporary cache copy. The rotated bitmap is then handed to the callback
 * through the draft item. The temporary copy is deleted once its orientation is read. A loading
 * dialog from onPreExecute is closed when the task finishes or is cancelled. On failure an alert
 * is shown, and the callback gets null only after it is tapped.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.common.base.Function;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

public class ProcessImageTask extends AsyncTask<DraftItem, Float, Bitmap> {

    /**
     * Held strongly, so the context stays reachable for the whole run and both dialogs use it
     * directly.
     */
    private Context mContext;
    private DraftItem mDraftItem;
    private MaterialDialog mMaterialDialog;
    private Function<DraftItem, Void> mCallback;

    public ProcessImageTask(Context context, Function<DraftItem, Void> callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onCancelled() {
        // Unlike a failed run, cancellation doesn't notify the callback.
        mMaterialDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        mMaterialDialog = DialogUtils.showLoadingDialog(mContext, "Processing...", null);
        mMaterialDialog.setCancellable(false);
    }

    @Override
    protected Bitmap doInBackground(DraftItem... params) {
        mDraftItem = params[0];
        // Blocks this background thread while the image loads; a null bitmap fails the task before
        // any copy is made.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(mDraftItem.mainComponentUriString);
        if (bitmap == null) {
            return null;
        } else {
            File internalDir = mContext.getCacheDir();
            String fileName = UUID.randomUUID().toString();

            // Copy file to app directory
            boolean success = FileUtils.copyUri(mContext, Uri.parse(mDraftItem.mainComponentUriString),
                    internalDir.getPath(), fileName);
            if (!success) {
                return null;
            }

            // Rotate bitmap accordingly
            Matrix matrix = new Matrix();
            // A file copy is needed because the orientation helper takes a path; the copy is
            // deleted right after the read.
            String cachedPath = internalDir.getPath() + "/" + fileName;
            matrix.postRotate(ImageUtils.getExifOrientation(cachedPath));
            new File(cachedPath).delete();

            // Passing true turns on filtering while the rotation matrix is applied.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        mMaterialDialog.dismiss();
        if (result == null) {
            DialogUtils.showAlert(mContext, "Can't load item", "This item can't be loaded.",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.apply(null);
                        }
                    });
        } else {
            // Both images are set before the callback runs, the photo image from
            // Bitmap.createBitmap(result) and the composed image from result itself.
            mDraftItem.setPhotoImage(Bitmap.createBitmap(result));
            mDraftItem.setComposedImage(result);
            mCallback.apply(mDraftItem);
        }
    }
}
