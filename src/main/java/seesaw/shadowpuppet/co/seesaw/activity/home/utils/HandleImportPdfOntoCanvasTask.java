/*
 * Imports a user-picked PDF on a background thread and turns its first pages into JPEG images for
 * a canvas. onPreExecute locks orientation, shows a non-cancellable loading dialog and initialises
 * the PDF reader. doInBackground checks the file size, copies the content to a UUID-named file in
 * the asset output directory and checks it with the Document object, then renders pages with
 * PdfRenderer up to a feature-flagged limit. onPostExecute dismisses the dialog, unlocks
 * orientation, and either shows an error alert or hands the image paths, the local PDF path and
 * mNumPages to the callback. mErrorMessage, mAddedTooManyPages and mNumPages carry results from
 * the background step to the UI step.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.radaee.pdf.Document;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.CanvasAutoSave;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class HandleImportPdfOntoCanvasTask extends AsyncTask<Void, Void, ArrayList<String>> {
    /**
     * Held weakly so the running task does not keep a closed activity alive; every use checks for
     * null first.
     */
    private WeakReference<Activity> mWeakActivity;
    private ImportPDFTaskCallback mImportTaskCallback;
    private MaterialDialog mDialog;

    private Uri mUri;
    private boolean mAddedTooManyPages;
    private String mLocalPathToFullPDF;
    private int mNumPages;
    /**
     * Read once from the "max-pages-creative-tools" flag at construction. It caps the render loop
     * and is the number shown in the too-many-pages alert.
     */
    private int mMaxPages;

    /**
     * Set by doInBackground only on known failures. It stays null when an exception ends
     * rendering, and onPostExecute then substitutes a generic message.
     */
    private String mErrorMessage;

    public HandleImportPdfOntoCanvasTask(Activity activity, Uri uri, ImportPDFTaskCallback importTaskCallback) {
        mWeakActivity = new WeakReference<>(activity);
        mMaxPages = FeatureFlagManager.getInstance().evaluateFlagForIntegerFeature("max-pages-creative-tools").intValue();
        mUri = uri;
        mImportTaskCallback = importTaskCallback;
    }

    /**
     * Returns null both when the activity has been collected and when it is finishing, so callers
     * skip UI work in either case.
     */
    private Activity getWeakActivity() {
        Activity weakActivity = mWeakActivity.get();

        if (weakActivity != null && !weakActivity.isFinishing()) {
            return weakActivity;
        }

        return null;
    }

    /**
     * If the activity is already gone, nothing is shown and orientation stays unlocked. The dialog
     * is made non-cancellable, so only onPostExecute or onCancelled closes it.
     */
    @Override
    protected void onPreExecute() {
        Activity weakActivity = getWeakActivity();
        if (weakActivity != null) {
            Utils.setActivityOrientationLocked(true, weakActivity);
            mDialog = DialogUtils.showLoadingDialog(weakActivity);
            mDialog.setCancellable(false);
            PDFUtils.initReader(weakActivity);
        }
    }

    /**
     * Undoes what onPreExecute set up. It uses the raw reference, so the orientation lock is
     * released even while the activity is finishing.
     */
    @Override
    protected void onCancelled() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mWeakActivity.get() != null) {
            Utils.setActivityOrientationLocked(false, mWeakActivity.get());
        }
    }

    /**
     * Returns the cached JPEG paths, or null on any failure, with mErrorMessage describing the
     * failures it recognises.
     */
    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        Activity weakActivity = getWeakActivity();
        if (weakActivity == null) {
            return null;
        }

        // A negative size is treated as unreadable input (error -1) before anything is copied.
        long fileSize = FileUtils.getFileSize(weakActivity, mUri);

        if (fileSize < 0) {
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -1)";
            return null;
        }

        long fileSizeLimit = FeatureFlagManager.getInstance().evaluateMaxFileSizeInBytes();

        // The flag gives the limit in bytes, and that raw byte count is formatted into the
        // message.
        if (fileSize > fileSizeLimit) {
            mErrorMessage = weakActivity.getString(R.string.dialog_pdf_document_size_limit_exceeded, fileSizeLimit);
            return null;
        }

        File outputDirectoryForAsset = CanvasAutoSave.getOutputDirectoryForAsset();
        String uuid = UUID.randomUUID().toString();
        // The copy gives ParcelFileDescriptor.open a real file to open. Its absolute path is later
        // passed to the callback as the full-PDF path.
        boolean copiedUri = FileUtils.copyUri(weakActivity, mUri, outputDirectoryForAsset.getPath(), uuid);
        if (!copiedUri) {
            mErrorMessage = "Failed to load this item. Please try another one. (error code: -2)";
            return null;
        }

        File file = new File(outputDirectoryForAsset.getPath(), uuid);

        Document radaeeDocument = new Document();
        radaeeDocument.a(file.getAbsolutePath(), "");
        // On this failure the copied file is deleted, since nothing else will reference it, and
        // error -3 is reported.
        if (radaeeDocument.f() || !radaeeDocument.g()) {
            mErrorMessage = "Sorry, your PDF file is not valid. (error code: -3)";
            radaeeDocument.b();
            file.delete();
            return null;
        }

        // mNumPages comes from the Document object, not from PdfRenderer. It reaches the callback
        // unchanged even when fewer pages are rendered.
        mNumPages = radaeeDocument.d();
        radaeeDocument.b();

        mLocalPathToFullPDF = file.getAbsolutePath();

        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer renderer = null;
        PdfRenderer.Page pdfPage = null;
        try {
            ArrayList<String> savedImagePaths = new ArrayList<>();

            parcelFileDescriptor = ParcelFileDescriptor.open(new File(mLocalPathToFullPDF), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(parcelFileDescriptor);

            int numPages = renderer.getPageCount();
            // Example: with mMaxPages 10 and a 25-page file, the flag is set and the loop below
            // renders pages 0 to 9, giving 10 paths.
            if (numPages > mMaxPages) {
                mAddedTooManyPages = true;
            }

            for (int i = 0; i < numPages && i < mMaxPages; i++) {
                // Checked once per page, so cancellation stops between pages; JPEGs already saved
                // stay in the cache.
                if (isCancelled()) {
                    return null;
                }
                pdfPage = renderer.openPage(i);

                Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bitmap is filled white before rendering, because render draws onto the
                // existing pixels and JPEG has no alpha channel to keep transparent areas.
                canvas.drawColor(Color.WHITE);
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                Bitmap resizedBitmap = ImageUtils.getResizedBitmap(bitmap);
                savedImagePaths.add(FileUtils.saveImageBitmapToCache(resizedBitmap, Bitmap.CompressFormat.JPEG));
                pdfPage.close();
                // Nulled after closing so the finally block does not close the same page twice.
                // PdfRenderer allows only one open page at a time, which is why each page is
                // closed before the next openPage.
                pdfPage = null;
                resizedBitmap.recycle();
            }

            return savedImagePaths;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (pdfPage != null) {
                    pdfPage.close();
                }
                // PdfRenderer takes ownership of the descriptor and closes it on close, so the
                // descriptor is closed directly only when the renderer was never created.
                if (renderer != null) {
                    renderer.close();
                } else if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread. The dialog and orientation cleanup happens before the activity check,
     * so it runs even when the activity is finishing.
     */
    @Override
    protected void onPostExecute(final ArrayList<String> bitmapPaths) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mWeakActivity.get() != null) {
            Utils.setActivityOrientationLocked(false, mWeakActivity.get());
        }

        Activity weakActivity = getWeakActivity();

        if (weakActivity == null) {
            return;
        }

        if (bitmapPaths == null) {
            if (mErrorMessage == null) {
                mErrorMessage = weakActivity.getString(R.string.file_picker_upload_failed_message);
            }
            DialogUtils.showAlert(weakActivity, weakActivity.getString(R.string.file_picker_upload_failed_title), mErrorMessage);
        } else {
            // With too many pages, the success callback is wrapped in the alert's click listener
            // instead of being called here.
            if (mAddedTooManyPages) {
                DialogUtils.showAlert(weakActivity, weakActivity.getString(R.string.file_picker_too_many_pages_for_pdf_title, mMaxPages), weakActivity.getString(R.string.file_picker_too_many_pages_for_pdf_message, mMaxPages), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mImportTaskCallback.importPDFDidSucceed(bitmapPaths, mLocalPathToFullPDF, mNumPages);
                    }
                });
            } else {
                mImportTaskCallback.importPDFDidSucceed(bitmapPaths, mLocalPathToFullPDF, mNumPages);
            }
        }
    }

    /**
     * Implemented by the caller. importPDFDidSucceed receives the JPEG paths in page order, the
     * copied PDF's path and mNumPages.
     */
    public interface ImportPDFTaskCallback {
        public void importPDFDidSucceed(ArrayList<String> bitmapLocalPaths, String pdfLocalPath, int numPages);

        public void importPDFDidFail();
    }
}
