/*
 * Validates a draft item's main file on a background thread and copies it into the app cache under
 * a random UUID name, returning the copy's absolute path. Videos are checked against feature-flag
 * duration and size limits before the copy. PDFs are checked after the copy against a 50 MB cap
 * and then through Document, which also supplies the attachment's page count. A null result pairs
 * with a message in mErrorMessage. The loading dialog from onPreExecute is dismissed on completion
 * or cancellation.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.radaee.pdf.Document;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.VideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/**
 * Read file in background thread.
 * If there is any error during the operation an alert is shown and the callback is notified of the error.
 */
public class ProcessFileTask extends AsyncTask<DraftItem, Float, String> {

    /**
     * Held weakly so a running task does not keep a closed activity alive; each lifecycle step
     * re-reads it and stops if it is gone.
     */
    private WeakReference<Activity> mWeakActivity;


    /**
     * Set just before doInBackground returns null and read by onPostExecute as the alert text.
     */
    private String mErrorMessage;
    private DraftItem mDraftItem;
    private MaterialDialog mMaterialDialog;
    private Utils.AsyncTaskCallback<String> mCallback;

    public ProcessFileTask(Activity activity, Utils.AsyncTaskCallback<String> callback) {
        mWeakActivity = new WeakReference<>(activity);
        mCallback = callback;
    }

    /**
     * A finishing activity is treated like a collected one, so no dialog or alert is shown on it.
     */
    private Activity getActivityFromWeakReference() {
        Activity activity = mWeakActivity.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    @Override
    protected void onCancelled() {
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        // The callback hears of cancellation even when no dialog was ever shown.
        mCallback.cancel();
    }

    @Override
    protected void onPreExecute() {
        Activity activity = getActivityFromWeakReference();
        if (activity == null) {
            return ;
        }
        mMaterialDialog = DialogUtils.showLoadingDialog(activity,
                activity.getString(R.string.processing_indicator_message), null);
        // Users can't dismiss the dialog, so it stays until onPostExecute or onCancelled closes
        // it.
        mMaterialDialog.setCancellable(false);
    }

    @Override
    protected String doInBackground(DraftItem... params) {
        Activity activity = getActivityFromWeakReference();
        if (activity == null) {
            return null;
        }
        // Only the first draft item passed to execute is processed.
        mDraftItem = params[0];

        // Make sure the file size can be determined
        if (FileUtils.getFileSize(activity, Uri.parse(mDraftItem.mainComponentUriString)) < 0) {
            //TODO: move this to string.xml
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -1)";
            return null;
        }

        // Video limits are checked on the source URI before any copy, so a rejected video never
        // reaches the cache.
        if (mDraftItem.draftItemType == DraftItem.DraftItemType.Video) {
            VideoUtils.VideoConstraintExceededType constraintExceededType =
                    VideoUtils.getConstraintExceededTypeFromUri(
                            activity, Uri.parse(mDraftItem.mainComponentUriString));

            int maxVideoDuration = FeatureFlagManager.getInstance().evaluateMaxVideoDuration();
            long videoMaxSizeInBytes = FeatureFlagManager.getInstance().evaluateMaxVideoSizeInBytes();

            switch (constraintExceededType) {
                case DURATION:
                    // Integer division gives whole units of 60, e.g. a limit of 300 shows 5 and 90
                    // shows 1.
                    mErrorMessage = activity.getString(R.string.max_video_duration_exceeded_message,
                            (maxVideoDuration / 60));
                    return null;
                case SIZE:
                    // Also floored by integer division, so the shown megabyte figure rounds down.
                    mErrorMessage = activity.getString(R.string.dialog_video_size_limit_exceeded,
                            (videoMaxSizeInBytes / Constants.BYTES_PER_MEGABYTE));
                    return null;
                case ERROR:
                    mErrorMessage = activity.getString(R.string.could_not_retrieve_video_info_message);
                    return null;
                // Any other constraint type goes on to the copy.
                default:
                    break;
            }
        }

        File internalDir = activity.getCacheDir();
        // A fresh UUID name keeps copies from separate runs from overwriting each other in the
        // cache directory.
        String fileName = UUID.randomUUID().toString();

        // Copy file to app directory
        boolean success = FileUtils.copyUri(activity, Uri.parse(mDraftItem.mainComponentUriString),
                internalDir.getPath(), fileName);

        if (!success) {
        //TODO: move this to string.xml
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -2)";
            return null;
        }

        // Check file size
        File file = new File(internalDir.getPath(), fileName);
        if (mDraftItem.draftItemType == DraftItem.DraftItemType.PDF) {
            long pdfMaxSizeInMB = 50;
            // Integer division floors to whole megabytes, so a 50.9 MB file gives 50 and passes;
            // only 51 MB or more is rejected, and its copy is deleted before returning.
            if(file.length()/1024/1024 > pdfMaxSizeInMB) {
                file.delete();
                mErrorMessage = activity.getString(R.string.dialog_pdf_document_size_limit_exceeded, pdfMaxSizeInMB);
                return null;
            }
        }

        // The file is rejected and its copy deleted when f returns true or g returns false. b is
        // called on both the reject and the success path, and d supplies numPages.
        if (mDraftItem.draftItemType == DraftItem.DraftItemType.PDF) {
            Document doc = new Document();
            doc.a(file.getAbsolutePath(), "");
            if (doc.f() || !doc.g()) {
                mErrorMessage = "Sorry, your PDF file is not valid.";
                doc.b();
                file.delete();
                return null;
            }
            mDraftItem.s3PdfAttachment.numPages = doc.d();
            doc.b();
        }

        // On success the cached copy is kept for the caller; only rejected PDFs have their copy
        // deleted here.
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before the activity check, so the dialog closes even when the activity has
        // gone away.
        if (mMaterialDialog != null) {
            mMaterialDialog.dismiss();
        }
        Activity activity = getActivityFromWeakReference();
        if (activity == null) {
            return ;
        }

        // On failure the callback's error runs only after the user taps the alert's button. When
        // the activity is gone, neither success nor error is called.
        if (result == null) {
            // Error processing file. Show error and then notify the callback.
            DialogUtils.showAlert(activity, "Can't load item", mErrorMessage, new View.OnClickListener() {
                    @Override
                public void onClick(View v) {
                        mCallback.error();
                }
            });
        } else {
            // Pass the path of the processed file to the callback.
            mCallback.success(result);
        }
    }
}
