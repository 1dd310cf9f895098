/*
 * Runs a draft item through a three-stage upload behind a progress dialog. First a background task
 * copies the draft's media into a per-item drafts folder and writes item.json there. A second
 * background task zips that folder's files into item.zip, and the zip is then sent with
 * NetworkAdaptor.uploadItemZipFile. Each stage starts the next from its onPostExecute or success
 * callback, and each stage entry point returns early once mIsCancelled is set. All state lives in
 * fields of one shared instance that uploadItem overwrites for every new upload; on success the
 * draft folder is deleted, the feed filter may change and the callback fires when the dialog
 * closes.
 */
package seesaw.shadowpuppet.co.seesaw.utils.itemUpload;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.radaee.pdf.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.ProgressTypedFile;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ItemUploadDialog;
import seesaw.shadowpuppet.co.seesaw.views.NotebookTextView;

/**
 * Singleton uploader whose fields hold the state of the upload in progress; they are read both by
 * UI-thread steps and by the nested AsyncTasks.
 */
public class ItemUploader {
    /**
     * The draft being uploaded: its itemId names the temp folder, its mode picks the json
     * serializer, the upload mode string and the wrap-up branch.
     */
    private DraftItem mDraftItem;
    private ItemUploadDialog mDialog;
    private Item mUploadedItem;
    private Context mContext;
    /**
     * Set by cancelUpload and cleared by uploadItem; checked at the start of each chain step,
     * while background loops check the task's own isCancelled() flag set by cancel(true).
     */
    private boolean mIsCancelled;
    private ItemUploaderCallback mCallback;
    /**
     * The stage task now running (prepare or zip), kept so a cancel or a new upload can cancel it;
     * the network upload stage is not stored here.
     */
    private AsyncTask mCurrentTask;

    public interface ItemUploaderCallback {
        /**
         * Only called with succeeded true, from the success dialog's dismiss listener; failures
         * and cancels do not call it.
         */
        void itemUploaderDidFinish(boolean succeeded, Item item);
    }

    /**
     * Eagerly created single instance; with the private constructor below, every caller shares
     * these fields.
     */
    private static ItemUploader ourInstance = new ItemUploader();
    public static ItemUploader getInstance() {
        return ourInstance;
    }
    private ItemUploader() {

    }

    /**
     * Entry point: cancels any still-running stage task, resets state, shows a fresh dialog wired
     * to cancelUpload, then starts the prepare stage. It builds and shows a dialog and calls
     * AsyncTask.execute, so it must run on the UI thread.
     */
    public void uploadItem(Context context, DraftItem draftItem, ItemUploaderCallback callback) {
        // The previous upload's task is cancelled so its onPostExecute does not run against the
        // fields overwritten below.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
        // Cleared before prepareToUpload, which returns immediately while it is true.
        mIsCancelled = false;
        mCallback = callback;
        mDraftItem = draftItem;
        mContext = context;

        mDialog = new ItemUploadDialog(context);
        mDialog.show();
        mDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemUploader.this.cancelUpload();
            }
        });

        prepareToUpload();
    }

    /**
     * Marks the upload cancelled so prepareToUpload, zipItem and uploadItem return early,
     * dismisses the dialog and cancels the running task. After cancel(true) AsyncTask skips
     * onPostExecute, so the chain stops. Files already written to the draft folder stay in place.
     */
    private void cancelUpload() {
        mIsCancelled = true;
        setCancelButtonEnabled(false);
        mDialog.getMessageLabel().setText("Cancelling...");
        mDialog.setProgress(-1);
        mDialog.dismiss();

        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
    }

    /**
     * Deletes the whole drafts/<itemId> folder, including item.zip. The Runnable is invoked with
     * run() directly, so the deletion happens synchronously on the calling thread.
     */
    private void deleteItemTempFolder() {
        Runnable r = new Runnable() {
            public void run() {
                String tempFolderPath = getDraftFolder(mContext, mDraftItem.itemId);
                File tempFolder = new File(tempFolderPath);
                FileUtils.deleteRecursive(tempFolder);
            }
        };
        r.run();
    }

    /**
     * First stage: enables cancel and starts PrepareItemTask, whose onPostExecute hands the
     * content directory to zipItem.
     */
    private void prepareToUpload() {
        if (mIsCancelled) return;

        setCancelButtonEnabled(true);
        mDialog.getMessageLabel().setText("Preparing to upload...");

        // execute runs doInBackground off the UI thread; the task is kept so cancelUpload can stop
        // it.
        mCurrentTask = new PrepareItemTask().execute(mDraftItem);
    }

    /**
     * Background stage that fills the draft folder; its result carries contentDirectory on success
     * or an error message that showError displays.
     */
    private class PrepareItemTask extends AsyncTask<DraftItem, Float, ItemUploaderResult> {
        @Override
        protected ItemUploaderResult doInBackground(DraftItem... params) {
            DraftItem draftItem = params[0];
            // NEW builds every file from scratch; EDIT and DUPLICATION copy only the assets whose
            // action is UPDATE.
            switch (draftItem.mode) {
                case NEW:
                    return prepareFilesForNewItem(draftItem);

                case EDIT:
                case DUPLICATION:
                    return prepareFilesForEditOrDuplicateItem(draftItem);

                default:
                    // checkArgument(false) always throws IllegalArgumentException, so an unknown
                    // mode fails the task here.
                    Preconditions.checkArgument(false);
                    break;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // percent update
            updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(ItemUploaderResult result) {
            // Runs on the UI thread after doInBackground; a cancelled task never reaches this
            // method.
            if (result.isOK) {
                // start zipping
                zipItem(result.contentDirectory);
            } else {
                showError(result.errorMessage);
            }
        }

        /**
         * Copies type-specific assets into the item's draft folder, then the optional audio
         * recording, then writes item.json. It stops at the first failure and sets
         * contentDirectory only on the json result.
         */
        private ItemUploaderResult prepareFilesForNewItem(DraftItem draftItem) {
            String contentDirectory = getDraftFolder(mContext, draftItem.itemId);
            ItemUploaderResult result = null;

            switch (draftItem.draftItemType) {
                case Image: {
                    // When isDrawingVideo is true, the video path is used instead of the layered
                    // image files, for both the Image and Drawing types.
                    if (!mDraftItem.isDrawingVideo()) {
                        result = generateImageOrDrawingItemContent(draftItem, contentDirectory);
                    } else {
                        result = generateVideoItemContent(draftItem, contentDirectory);
                    }
                    break;
                }
                case Video: {
                    result = generateVideoItemContent(draftItem, contentDirectory);
                    break;
                }
                case Drawing: {
                    if (!mDraftItem.isDrawingVideo()) {
                        result = generateImageOrDrawingItemContent(draftItem, contentDirectory);
                    } else {
                        result = generateVideoItemContent(draftItem, contentDirectory);
                    }
                    break;
                }
                case Note: {
                    result = generateNoteItemContent(draftItem, contentDirectory);
                    break;
                }
                case Link: {
                    result = generateLinkItemContent(draftItem, contentDirectory);
                    break;
                }
                case PDF: {
                    result = generatePDFItemContent(draftItem, contentDirectory);
                    break;
                }
                case Collection: {
                    result = generateCollectionItemContent(draftItem, contentDirectory);
                    break;
                }
                // Any other type yields a failure result, which the isOK check below returns.
                default: {
                    result = new ItemUploaderResult("Draft item type is not supported.");
                    break;
                }
            }

            if (!result.isOK) {
                return result;
            }
            // This is AsyncTask's flag set by cancel(true); returning here skips audio and json,
            // and because AsyncTask then skips onPostExecute, the result goes unused.
            if (isCancelled()) {
                return result;
            }

            // handle audio recording
            if (draftItem.audioPath != null) {
                // Audio is optional and copied to recording.m4a only when a path is set; a copy
                // failure returns before item.json is written.
                result = copyAudioFile(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            // json contents
            result = generateJsonContent(draftItem, contentDirectory);
            // Set even when writing the json failed; onPostExecute checks isOK first, so the
            // directory is zipped only on success.
            result.contentDirectory = contentDirectory;
            return result;
        }

        /**
         * Copies up to three layers under fixed names: photo_image.jpg, drawing_image.png and
         * text_image.png. Each copy is skipped when its source path is null, so an item may end up
         * with any subset of them.
         */
        private ItemUploaderResult generateImageOrDrawingItemContent(DraftItem draftItem, String contentDirectory) {
            ItemUploaderResult result = generateRearImageItemContent(draftItem, contentDirectory);
            if (!result.isOK) {
                return result;
            }

            if (isCancelled()) {
                return new ItemUploaderResult("Operation Cancelled.");
            }

            // drawing image
            result = generateDrawingItemContent(draftItem, contentDirectory);
            if (!result.isOK) {
                return result;
            }

            // title image
            result = generateTextImageItemContent(draftItem, contentDirectory);
            if (!result.isOK) {
                return result;
            }

            if (isCancelled()) {
                return new ItemUploaderResult("Operation Cancelled.");
            }

            return new ItemUploaderResult();
        }

        /**
         * Copies files only for collection pages whose action matches UPDATE; other pages are
         * skipped. Each such page contributes an optional composite .jpg and a canvas .json, named
         * by the page's keys for its pageId, and the first copy error ends the whole step with a
         * failure.
         */
        private ItemUploaderResult generateCollectionItemContent(DraftItem draftItem, String contentDirectory) {
            WebCollectionUploadData webCollectionUploadData = draftItem.getWebCollectionUploadData();
            for (Map.Entry<String, WebCollectionUploadData.WebCollectionPageData> entry : webCollectionUploadData.pages.entrySet()) {
                String pageId = entry.getKey();
                WebCollectionUploadData.WebCollectionPageData page = entry.getValue();

                // The comparison uses the serializer's string for UPDATE, so page.action must
                // match that text exactly.
                if (!page.action.equals(DraftItemSerializer.getEditActionDescription(DraftItem.DraftItemEditType.UPDATE))) {
                    continue;
                }

                // The composite image is copied only when a path is set.
                if (page.compositeImageFilePath != null) {
                    try {
                        String compositeImagePath = page.compositeImageFilePath;
                        String destination = contentDirectory + "/" + page.getCompositeImageKeyForPageId(pageId) + ".jpg";

                        File sourceFile = new File(compositeImagePath);
                        File destFile = new File(destination);
                        FileUtils.copy(sourceFile, destFile);
                    } catch (IOException e) {
                        ItemUploaderResult result = new ItemUploaderResult("Failed to save canvas page image.");
                        return result;
                    }
                }

                // The canvas json is copied for every page that passed the UPDATE check.
                try {
                    String canvasJsonPath = page.canvasJsonFilePath;
                    String destination = contentDirectory + "/" + page.getCanvasJsonKeyForPageId(pageId) + ".json";

                    File sourceFile2 = new File(canvasJsonPath);
                    File destFile2 = new File(destination);
                    FileUtils.copy(sourceFile2, destFile2);
                } catch (IOException e) {
                    ItemUploaderResult result = new ItemUploaderResult("Failed to save the canvas json.");
                    return result;
                }
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Copies the main photo to photo_image.jpg when a path is set; with a null path nothing is
         * copied and the result is still success.
         */
        private ItemUploaderResult generateRearImageItemContent(DraftItem draftItem, String contentDirectory) {
            String filename = contentDirectory + "/photo_image.jpg";
            if (draftItem.photoImageFileUrl != null) {
                try {
                    Files.copy(new File(draftItem.photoImageFileUrl), new File(filename));

                } catch (IOException e) {
                    return new ItemUploaderResult("Failed to save the main image.");
                }
            }
            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        private ItemUploaderResult generateDrawingItemContent(DraftItem draftItem, String contentDirectory) {
            String filename = contentDirectory + "/drawing_image.png";
            if (draftItem.drawingImageFileUrl != null) {
                try {
                    Files.copy(new File(draftItem.drawingImageFileUrl), new File(filename));

                } catch (IOException e) {
                    return new ItemUploaderResult("Failed to save the drawing image.");
                }
            }
            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        private ItemUploaderResult generateTextImageItemContent(DraftItem draftItem, String contentDirectory) {
            String filename = contentDirectory + "/text_image.png";
            if (draftItem.labelImageFileUrl != null) {
                try {
                    Files.copy(new File(draftItem.labelImageFileUrl), new File(filename));

                } catch (IOException e) {
                    return new ItemUploaderResult("Failed to save the label image.");
                }
            }
            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Writes poster_image.jpg and video.mp4. The poster comes from the composed image when its
         * path is non-empty, else from the photo image; if both are empty, no poster is written.
         */
        private ItemUploaderResult generateVideoItemContent(DraftItem draftItem, String contentDirectory) {
            // prepare poster image
            String filename = contentDirectory + "/poster_image.jpg";
            try {
                if (!StringUtils.isEmpty(draftItem.composedImageFileUrl)) {
                    Files.copy(new File(draftItem.composedImageFileUrl), new File(filename));

                } else if (!StringUtils.isEmpty(draftItem.photoImageFileUrl)) {
                    Files.copy(new File(draftItem.photoImageFileUrl), new File(filename));

                }
            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the poster image.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the poster image.");

            }

            if (isCancelled()) {
                return new ItemUploaderResult("Operation Cancelled.");
            }

            // The video is copied by hand in 1024-byte chunks rather than with Files.copy, so the
            // task's cancel flag is checked before every chunk and a long copy stops promptly.
            String videoFilename = contentDirectory + "/video.mp4";
            File source = new File(draftItem.mainComponentUriString);
            File dest = new File(videoFilename);

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    // Returning inside the loop still runs the finally block, which closes both
                    // streams; the partly written video.mp4 stays in the folder.
                    if (isCancelled()) {
                        return new ItemUploaderResult("Operation Cancelled.");
                    }

                    out.write(buffer, 0, length);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return new ItemUploaderResult("Failed to save the video.");

            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Renders the note text into a thumbnail with NotebookTextView and stores it through
         * setPhotoImage. The copy to rear_image.jpg then reads photoImageFileUrl, so it depends on
         * setPhotoImage having set that path.
         */
        private ItemUploaderResult generateNoteItemContent(DraftItem draftItem, String contentDirectory) {
            NotebookTextView textView = new NotebookTextView(mContext);
            draftItem.setPhotoImage(textView.getThumbnailBitmap(draftItem.textAnnotation));

            String filename = contentDirectory + "/rear_image.jpg";
            try {
                Files.copy(new File(draftItem.photoImageFileUrl), new File(filename));

            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the main image.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the main image.");
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Link items copy the already prepared photo to rear_image.jpg.
         */
        private ItemUploaderResult generateLinkItemContent(DraftItem draftItem, String contentDirectory) {

            String filename = contentDirectory + "/rear_image.jpg";
            try {
                Files.copy(new File(draftItem.photoImageFileUrl), new File(filename));

            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the main image.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the main image.");
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Renders the PDF's first page (index 0) into the photo image with PDFUtils, copies that
         * image to rear_image.jpg, then copies the PDF itself to item.pdf.
         */
        private ItemUploaderResult generatePDFItemContent(DraftItem draftItem, String contentDirectory) {
            Document pdfDoc = new Document();
            pdfDoc.a(draftItem.pdfFileUrl, "");
            draftItem.setPhotoImage(PDFUtils.renderPageIntoBitmap(pdfDoc, 0));
            pdfDoc.b();


            // MARK: thumbnail image
            String thumbnailImageFilename = contentDirectory + "/rear_image.jpg";
            try {
                Files.copy(new File(draftItem.photoImageFileUrl), new File(thumbnailImageFilename));

            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the main image.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the main image.");
            }

            // MARK: copy pdf file
            String pdfFilename = contentDirectory + "/item.pdf";
            try {
                Files.copy(new File(draftItem.pdfFileUrl), new File(pdfFilename));

            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the pdf file.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the pdf file.");
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;

        }

        /**
         * Copies the draft's audio recording to recording.m4a.
         */
        private ItemUploaderResult copyAudioFile(DraftItem draftItem, String contentDirectory) {
            String filename = contentDirectory + "/recording.m4a";
            try {
                Files.copy(new File(draftItem.audioPath), new File(filename));

            } catch (FileNotFoundException e) {
                return new ItemUploaderResult("Failed to save the main image.");

            } catch (IOException e) {
                return new ItemUploaderResult("Failed to save the main image.");
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * Serializes the draft to item.json in UTF-8, using the new-item serializer for NEW and
         * the edit serializer for EDIT and DUPLICATION; any other mode fails without writing.
         */
        private ItemUploaderResult generateJsonContent(DraftItem draftItem, String contentDirectory) {
            String jsonFileContents = null;

            switch (draftItem.mode) {
                case NEW: {
                    jsonFileContents = DraftItemSerializer.getJsonWithNewItem(mContext, draftItem);
                    break;
                }

                case EDIT:
                case DUPLICATION: {
                    jsonFileContents = DraftItemSerializer.getJsonWithEditItem(mContext, draftItem);
                    break;
                }

                default: {
                    return new ItemUploaderResult("Failed to generate the json file.");
                }
            }

            File jsonFile = new File(contentDirectory, "item.json");
            try {
                Files.write(jsonFileContents, jsonFile, Charset.forName("UTF-8"));

            } catch (IOException e) {
                e.printStackTrace();
                return new ItemUploaderResult("Failed to write the json file.");
            }

            ItemUploaderResult result = new ItemUploaderResult();
            return result;
        }

        /**
         * For edits and duplicates only changed assets are copied: the photo, drawing, label and
         * audio files only when their action is UPDATE (drawing, label and audio also need a
         * non-null path). Drawing videos add video content and collections add their updated
         * pages. item.json is written last unless a step fails or the task is cancelled.
         */
        private ItemUploaderResult prepareFilesForEditOrDuplicateItem(DraftItem draftItem) {
            String contentDirectory = getDraftFolder(mContext, draftItem.itemId);
            ItemUploaderResult result = null;

            // draftItem and mDraftItem are the same object, passed to execute, so retyping it to
            // Video here means the json written later sees the Video type.
            if (mDraftItem.isDrawingVideo() && !isCancelled()) {
                mDraftItem.draftItemType = DraftItem.DraftItemType.Video;
                result = generateVideoItemContent(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            if (draftItem.drawingImageAction == DraftItem.DraftItemEditType.UPDATE && draftItem.drawingImageFileUrl != null) {
                result = generateDrawingItemContent(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            // No null check is needed because generateRearImageItemContent already skips a null
            // photo path.
            if (draftItem.photoImageAction == DraftItem.DraftItemEditType.UPDATE) {
                result = generateRearImageItemContent(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            if (draftItem.labelImageAction == DraftItem.DraftItemEditType.UPDATE && draftItem.labelImageFileUrl != null) {
                result = generateTextImageItemContent(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            if (draftItem.audioAction == DraftItem.DraftItemEditType.UPDATE && draftItem.audioPath != null) {
                result = copyAudioFile(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            if (draftItem.draftItemType == DraftItem.DraftItemType.Collection) {
                result = generateCollectionItemContent(draftItem, contentDirectory);
                if (!result.isOK) {
                    return result;
                }
            }

            if (isCancelled()) {
                return new ItemUploaderResult("Operation Cancelled.");
            }

            // json contents
            result = generateJsonContent(draftItem, contentDirectory);
            result.contentDirectory = contentDirectory;
            return result;
        }

    }

    /**
     * Second stage: zips each file directly inside the draft folder into item.zip in that same
     * folder and reports progress to the dialog. Entry names are bare file names, so the archive
     * is flat.
     */
    private class ZipItemTask extends AsyncTask<String, Float, ItemUploaderResult> {
        @Override
        protected ItemUploaderResult doInBackground(String... params) {
            String contentDirectoryPath = params[0];

            // The zip is created inside the folder being zipped.
            String zipFilePath = contentDirectoryPath + "/item.zip";
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            boolean zipped = false;
            try {

                fos = new FileOutputStream(zipFilePath);
                zos = new ZipOutputStream(fos);
                // The FileOutputStream above has already created item.zip, so it appears in this
                // list.
                List<File> entriesToZip = Lists.newArrayList(new File(contentDirectoryPath).listFiles());

                // exclude item.zip even if exists
                for (File f :
                        entriesToZip) {
                    // Only the first match is removed; breaking right after the removal also keeps
                    // the for-each iterator from throwing ConcurrentModificationException.
                    if (f.getPath().endsWith("item.zip")) {
                        entriesToZip.remove(f);
                        // once one found, escape
                        break;
                    }
                }
                int totalEntriesNum = entriesToZip.size();
                int entryIndex = 0;
                // The share of overall progress that each entry covers, e.g. 0.25 with 4 files.
                float __totalEntrySize = 1.0f / totalEntriesNum;

                for (File zipEntry : entriesToZip) {
                    // Cancel is checked only between entries; the early return leaves zipped
                    // false, so the finally block deletes the partial zip.
                    if (isCancelled()) {
                        return new ItemUploaderResult("Failed to generate zip file.");
                    }

                    Log.e("SEESAW-PARENTS", "Adding file: " + zipEntry.getName());

                    byte[] buffer = new byte[1024];
                    // entriesToZip.get(entryIndex) is the same file as zipEntry, since entryIndex
                    // advances once per loop pass.
                    Long fileSize = entriesToZip.get(entryIndex).length();
                    FileInputStream in =
                            new FileInputStream(entriesToZip.get(entryIndex));
                    zos.putNextEntry(new ZipEntry(entriesToZip.get(entryIndex).getName()));

                    int length;
                    Long totalRead = 0L;
                    int publishCounter = 0;

                    while ((length = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);

                        // progress
                        totalRead += length;
                        // The counter is reduced mod 10 before the check and incremented after it,
                        // so progress is published on the 1st, 11th, 21st… chunk of each entry,
                        // roughly every 10 KB.
                        publishCounter %= 10;
                        if (publishCounter == 0) {
                            float __entryProgress = (float)((double)totalRead / fileSize);
                            // Overall progress = entry fraction × per-entry share + entries done /
                            // total; e.g. the third of 4 entries, half read, gives 0.5 × 0.25 +
                            // 2/4 = 0.625.
                            Float __total = __entryProgress * __totalEntrySize + (float)entryIndex / totalEntriesNum;
                            publishProgress(__total);
                        }
                        publishCounter++;
                    }

                    zos.closeEntry();
                    in.close();

                    entryIndex++;
                }


                // Closing writes the zip's central directory; zipped is set only after that
                // succeeds, so the finally block keeps the file.
                zos.close();
                zipped = true;

            } catch (IOException e) {
                e.printStackTrace();
                ItemUploaderResult result = new ItemUploaderResult("Failed to generate zip file.");
                return result;

            } finally {
                try {
                    if (zos != null) {
                        zos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any early return or exception leaves zipped false, so the incomplete item.zip is
                // deleted and never uploaded.
                if (!zipped) {
                    new File(zipFilePath).delete();
                }
            }

            ItemUploaderResult result = new ItemUploaderResult();
            result.zipFilePath = zipFilePath;
            return result;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // progress
            // percent update
            updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(ItemUploaderResult result) {
            // On success, passes the zip path to the private uploadItem(String), not to the public
            // entry point of the same name.
            if (result.isOK == true) {
                uploadItem(result.zipFilePath);
            } else {
                showError(result.errorMessage);
            }
        }
    }

    /**
     * Starts the zip stage unless cancelled; the label still reads "Preparing to upload..."
     * because zipping is part of preparation.
     */
    private void zipItem(String contentDirectory) {
        if (mIsCancelled) return;

        mDialog.getMessageLabel().setText("Preparing to upload...");

        mCurrentTask = new ZipItemTask().execute(contentDirectory);
    }

    /**
     * Receives fractions from 0 to 1 from the tasks and the upload listener, or -1 as passed by
     * cancelUpload and at upload completion.
     */
    private void updateProgress(float progress) {
        mDialog.setProgress(progress);
    }

    /**
     * Third stage: sends the zip with NetworkAdaptor. The cancel button is disabled first because
     * this network call is not held in mCurrentTask, so cancelUpload could not stop it.
     */
    private void uploadItem(String zipFilePath) {
        if (mIsCancelled) return;

        setCancelButtonEnabled(false);
        mDialog.getMessageLabel().setText("Uploading item...");

        File zipFile = new File(zipFilePath);

        // Read once so each transferred callback can compute a fraction; e.g. 5,000,000 of
        // 20,000,000 bytes shows 0.25.
        final long totalSize = zipFile.length();

        ProgressTypedFile.ProgressListener progressListener = new ProgressTypedFile.ProgressListener() {
            @Override
            public void transferred(final long bytesTransferred) {
                // Posting to the main looper keeps dialog updates on the UI thread, whichever
                // thread reports the bytes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        float progress = (float)bytesTransferred / totalSize;
                        // Once all bytes are sent and before success or failure arrives, the bar
                        // is set to -1 and the label reads "Processing...".
                        if (progress >= 1) {
                            updateProgress(-1);
                            mDialog.getMessageLabel().setText("Processing...");
                        } else {
                            updateProgress(progress);
                        }
                    }
                });
            }
        };

        NetworkAdaptor.uploadItemZipFile(
                mDraftItem.itemId
                ,getUploadModeDescription(mDraftItem.mode)
                ,zipFile
                , progressListener
                ,new NetworkAdaptor.APICallback<Item>() {
            @Override
            public void success(Item item) {
                // the final result
                mUploadedItem = item;
                // wrapUpAfterUpload reads mUploadedItem, so it is stored first.
                wrapUpAfterUpload();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // showError already dismisses the dialog and shows an alert; the callback is not
                // called on failure.
                showError(error.getErrorMessage());
                mDialog.dismiss();
            }
        });
    }

    /**
     * Deletes the draft folder, then, depending on mode, may point the feed's student filter at
     * the first person tagged on the uploaded item before showing success. Modes other than NEW,
     * DUPLICATION and EDIT show nothing, so the callback never fires for them.
     */
    private void wrapUpAfterUpload() {
        deleteItemTempFolder();

        Session session = Session.getInstance();
        Person targetStudent = null;
        switch (mDraftItem.mode) {
            case NEW: {
                // The filter is left alone in classroom add-only mode or when isFromOpenIn is set;
                // otherwise it is set, and set to null when the item is an attachment or has no
                // people tags.
                if (!session.isClassroomAddOnlyMode() && !mDraftItem.isFromOpenIn) {
                    if (!mDraftItem.isAttachment() && mUploadedItem.hasPeopleTags()) {
                        targetStudent = mUploadedItem.peopleTags.objects.get(0);
                    }
                    session.getFeedFilters().setStudentFilterFromDidPostItem(targetStudent);
                    showSuccessDialog();
                } else {
                    showSuccessDialog();
                }
                break;
            }

            case DUPLICATION: {
                // Duplicates leave the filter untouched while the unapproved-items menu is active;
                // otherwise the filter gets the first tag, or null when there are none.
                if (session.getMenuType() != Session.MenuType.UNAPPROVED_ITEMS) {
                    if (mUploadedItem.peopleTags != null && mUploadedItem.peopleTags.size() > 0) {
                        targetStudent = (Person) mUploadedItem.peopleTags.objects.get(0);
                    }
                    session.getFeedFilters().setStudentFilterFromDidPostItem(targetStudent);
                }
                showSuccessDialog();
                break;
            }

            case EDIT: {
                showSuccessDialog();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Shows the success state, then after 2300 ms installs a dismiss listener and dismisses the
     * dialog, so the callback fires with true and the uploaded item only once the dialog closes.
     */
    private void showSuccessDialog() {
        mDialog.showSuccess(mDraftItem.mode);
        // The no-argument Handler binds to the looper of the thread calling this method.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is attached just before this dismissal, so dismissals before this
                // point do not trigger the success callback.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCallback != null) {
                            // determine the next action in the app after the item was successfully uploaded
                            mCallback.itemUploaderDidFinish(true, mUploadedItem);
                        }
                    }
                });
                mDialog.dismiss();

            }
        }, 2300);
    }

    /**
     * Dismisses the progress dialog and shows an alert titled "Upload Failed"; mCallback is not
     * notified.
     */
    private void showError(String errorMessage) {
        mDialog.dismiss();
        DialogUtils.showAlert(mContext, "Upload Failed", errorMessage);
    }

    /**
     * A disabled button is dimmed to 40% opacity.
     */
    private void setCancelButtonEnabled(boolean enabled) {
        mDialog.getCancelButton().setEnabled(enabled);
        mDialog.getCancelButton().setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Returns <filesDir>/drafts/<itemId>, creating it when absent; e.g. itemId "42" gives
     * <filesDir>/drafts/42. File drops the trailing slash, which is why callers append "/" before
     * file names.
     */
    private static String getDraftFolder(Context context, String itemId) {
        String __draftFolder = String.format("drafts/%s/", itemId);
        File draftDir = new File(context.getFilesDir(), __draftFolder);
        if (!draftDir.exists()) {
            draftDir.mkdirs();
        }
        return draftDir.getPath();
    }

    /**
     * Maps the draft mode to the upload mode string sent with the zip: NEW to "new_item", EDIT and
     * DUPLICATION to "update_item", and anything else to null.
     */
    private String getUploadModeDescription(DraftItem.DraftItemMode itemMode) {
        String description = null;
        switch (itemMode) {
            case NEW:
                description = "new_item";
                break;

            case EDIT:
            case DUPLICATION:
                description = "update_item";
                break;

            default:
                break;
        }

        return description;
    }

    /**
     * Result passed between stages: the no-argument constructor means success and the message
     * constructor means failure. contentDirectory is filled by the prepare stage and zipFilePath
     * by the zip stage.
     */
    public static class ItemUploaderResult {
        public boolean isOK = false;
        public String contentDirectory;
        public String zipFilePath;
        public String errorMessage;

        public ItemUploaderResult() {
            isOK = true;
        }

        public ItemUploaderResult(String errorMessage) {
            isOK = false;
            this.errorMessage = errorMessage;
        }

    }

}
