/*
 * Holds the state of one item being composed for upload: component file paths in the cache
 * directory, an edit action per component, the item's type and mode, and its metadata, all in one
 * Serializable object. Bitmaps passed to the setters are written to cache files named from itemId
 * plus a suffix. The getters read them back either synchronously or through a Glide request whose
 * listener forwards to the caller. Collection page payloads and the pages JSON are likewise moved
 * to cache files, and only their paths are kept on the object. getItemJson reads the file that
 * savePagesJsonStringToCache writes, so that call has to come first.
 */
package seesaw.shadowpuppet.co.seesaw.utils.itemUpload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class DraftItem implements Serializable {
    /**
     * A random UUID set by the constructor; it also prefixes every cached bitmap file name, so
     * each draft writes its own bitmap files.
     */
    public String itemId;
    public String composedImageFileUrl;
    public String photoImageFileUrl;
    public String drawingImageFileUrl;
    public String labelImageFileUrl;
    public List<Person> taggedStudents;
    public Prompt inResponseToPrompt;
    public String pdfFileUrl;
    public AssignSkillListSectionedDataManager.SkillAssignmentsHolder taggedSkills;

    /**
     * Tells the upload what to do with each image component; the constructor starts all of them at
     * KEEP.
     */
    public DraftItemEditType photoImageAction;
    public DraftItemEditType drawingImageAction;
    public DraftItemEditType labelImageAction;

    /**
     * Starts as an empty ItemAttachment rather than null.
     */
    public ItemAttachment s3PdfAttachment;
    public DraftItemType draftItemType;
    /**
     * When true, getPrimaryType reports "video" whatever draftItemType holds.
     */
    private boolean isDrawingVideo;
    public Size videoSize;

    public DraftItemMode mode;

    /**
     * Cleared to 0 by deleteVideoDrawingRecording along with mainComponentUriString.
     */
    public long videoDuration;
    public String mainComponentUriString;

    /**
     * A plain file path that deleteAudioRecording deletes and then clears.
     */
    public String audioPath;
    public float audioDuration;

    public AttachmentUtils.AttachmentType attachmentType;

    public String linkUrl;
    public String linkDescription;

    public DraftItemEditType audioAction;
    public DraftItemEditType videoAction;

    public String classId;
    public String userId;
    public Person sharedDeviceUser;
    public boolean isFromOpenIn;

    /**
     * Set only through setCollectionUploadDataAndSaveFilesToCache, after the page payloads have
     * been moved to cache files.
     */
    private WebCollectionUploadData webCollectionUploadData;
    /**
     * Points to a randomly named cache file written by savePagesJsonStringToCache; while it is
     * null, getPagesJsonStringFromCache returns null.
     */
    public String pagesJsonFilePath;

    public List<DrawingLabelDecalDescription> labelDescriptions;

    public String textAnnotation;
    public List<Tag> folders;
    public boolean isDraft;

    /**
     * Starts a NEW draft of Unknown type with a fresh itemId and every component action, including
     * audio and video, set to KEEP.
     */
    public DraftItem() {
        this.photoImageAction = DraftItemEditType.KEEP;
        this.drawingImageAction = DraftItemEditType.KEEP;
        this.labelImageAction = DraftItemEditType.KEEP;
        this.s3PdfAttachment = new ItemAttachment();
        this.draftItemType = DraftItemType.Unknown;
        this.audioAction = this.videoAction = DraftItemEditType.KEEP;

        itemId = UUID.randomUUID().toString();

        mode = DraftItemMode.NEW;
    }

    public enum DraftItemEditType {
        KEEP, // Keep the original version of the component
        UPDATE, // Update the original version of the component to the local version.
        DELETE // Delete the original version of the component.
    }

    public enum DraftItemType {
        Unknown,
        Image,
        Drawing,
        Video,
        Note,
        PDF,
        Link,
        Album,
        Collection
    }

    public enum DraftItemMode {
        NEW,
        EDIT,
        DUPLICATION,
    }

    public boolean isDrawingVideo() {
        return this.isDrawingVideo;
    }

    public void setIsDrawingVideo(boolean newValue) {
        this.isDrawingVideo = newValue;
    }

    /**
     * Wraps the cached pages JSON under "pages" next to "item_id". The pages file must already
     * have been saved, and malformed content surfaces as a JSONException.
     */
    public JSONObject getItemJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("pages", new JSONObject(this.getPagesJsonStringFromCache()));
        result.put("item_id", this.itemId);
        return result;
    }

    public String getInResponseToPromptId() {
        if (this.inResponseToPrompt == null) {
            return null;
        } else {
            return this.inResponseToPrompt.id();
        }
    }

    public WebCollectionUploadData getWebCollectionUploadData() {
        return webCollectionUploadData;
    }

    /**
     * For each page whose action is not KEEP, this points canvasJsonFilePath and
     * compositeImageFilePath at page-keyed cache files. It copies or decodes the composite image
     * there, writes fabricData as JSON, and then drops both in-memory payloads. KEEP pages are
     * left untouched, and the data is stored on this draft only after every page has been
     * processed.
     */
    public void setCollectionUploadDataAndSaveFilesToCache(WebCollectionUploadData collectionUploadData) {
        Context appContext = Session.getInstance().getApplication().getBaseContext();
        File cacheDirectory = appContext.getCacheDir();

        for (Map.Entry<String, WebCollectionUploadData.WebCollectionPageData> pageIdToPageDataEntry : collectionUploadData.pages.entrySet()) {
            String pageId = pageIdToPageDataEntry.getKey();
            WebCollectionUploadData.WebCollectionPageData page = pageIdToPageDataEntry.getValue();
            // Pages carry the action as a serialized string, so the comparison uses
            // DraftItemSerializer's description of KEEP rather than the enum.
            String keepAction = DraftItemSerializer.getEditActionDescription(DraftItemEditType.KEEP);
            if (!page.action.equals(keepAction)) {
                // 1. Set the canvas JSON file path.
                page.canvasJsonFilePath = cacheDirectory.getAbsolutePath() + File.separator + page.getCanvasJsonKeyForPageId(pageId) + ".json";

                try {
                    // 2. Copy composite image file.
                    String compositeImageDataUrl = page.compositeImageDataUrl;
                    // A page without composite image data gets no compositeImageFilePath, but its
                    // canvas JSON is still written.
                    if (compositeImageDataUrl != null) {
                        page.compositeImageFilePath = cacheDirectory.getAbsolutePath() + File.separator +
                                page.getCompositeImageKeyForPageId(pageId) + ".jpg";
                        // The composite can be an existing file path, which is copied, or anything
                        // else, which is decoded as a data URL and saved.
                        if (FileUtils.isStringFilePath(compositeImageDataUrl)) {
                            File src = new File(compositeImageDataUrl);
                            File dst = new File(page.compositeImageFilePath);
                            FileUtils.copy(src, dst);
                        } else {
                            // Assume this is data URL.
                            FileUtils.saveDataUrlToPath(compositeImageDataUrl, page.compositeImageFilePath);
                        }
                    }
                } catch (java.io.IOException e) {
                    // An IOException only skips the image; the canvas JSON step below still runs
                    // for this page.
                    e.printStackTrace();
                }

                // 3. Write Fabric JSON to file path.
                writeFabricJsonToPath(page.fabricData, page.canvasJsonFilePath);

                // 4. Delete unnecessary memory objects.
                page.compositeImageDataUrl = null;
                // Clearing these keeps the large page payloads out of memory once they are on
                // disk; later code has to use the file paths.
                page.fabricData = null;
            }
        }
        this.webCollectionUploadData = collectionUploadData;
    }

    /**
     * Writes the map with Gson and keeps null entries as explicit nulls. It returns the path, or
     * null if writing failed; the caller here ignores the result.
     */
    private String writeFabricJsonToPath(Map fabricJson, String path) {
        try (FileWriter writer = new FileWriter(path)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();

            Gson gson = gsonBuilder.create();
            gson.toJson(fabricJson, writer);

            return path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void savePagesJsonStringToCache(String pagesJsonString) throws IOException {
        String cacheDirectory = Session.getInstance().getApplication().getCacheDir().getAbsolutePath();
        // Each save picks a new random file name, so earlier files stay in the cache and only the
        // latest path is remembered.
        this.pagesJsonFilePath = cacheDirectory + File.separator + UUID.randomUUID().toString() + ".json";
        File file = new File(this.pagesJsonFilePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Uses the platform default charset, which matches the new String(bytes) in
            // getPagesJsonStringFromCache.
            fos.write(pagesJsonString.getBytes());
        }
    }

    public String getPagesJsonStringFromCache() {
        if (this.pagesJsonFilePath == null) {
            return null;
        }

        File file = new File(this.pagesJsonFilePath);
        // The buffer is sized to the file length cast to int and filled by a single read. Any
        // IOException, including a missing file, yields null instead of a partial string.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream stream = new FileInputStream(file)) {
            stream.read(bytes);
        } catch (IOException e) {
            return null;
        }
        return new String(bytes);
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * Returns "ANDROID_OPEN_IN" when isFromOpenIn is set and "ANDROID_APP" otherwise.
     */
    public String getUploadSource() {
        if (this.isFromOpenIn) {
            return "ANDROID_OPEN_IN";
        }
        return "ANDROID_APP";
    }

    public void setPhotoImage(Bitmap image) {
        // The photo layer is stored as JPEG, while the drawing and label layers use PNG.
        photoImageFileUrl = writeBitmapWithSuffix(image, "MAIN", Bitmap.CompressFormat.JPEG);
    }

    public void setDrawingImage(Bitmap image) {
        // PNG keeps the layer's transparency, which JPEG would drop when the layers are stacked.
        drawingImageFileUrl = writeBitmapWithSuffix(image, "OVERLAY", Bitmap.CompressFormat.PNG);
    }

    public void setLabelImage(Bitmap image) {
        labelImageFileUrl = writeBitmapWithSuffix(image, "TEXT", Bitmap.CompressFormat.PNG);
    }

    /** Writes the bitmap to the app's cache directory with itemId as file name and the provided suffix. */
    private String writeBitmapWithSuffix(Bitmap image, String suffix, Bitmap.CompressFormat format) {
        Context appContext = Session.getInstance().getApplication().getBaseContext();
        File cacheDirectory = appContext.getCacheDir();
        String fileExtension = format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png";
        // Example: itemId "abc", suffix "OVERLAY" and PNG give the cache directory plus
        // "/abcOVERLAY.png". Calling the same setter again overwrites that file.
        String outputPath = cacheDirectory.getAbsolutePath() + File.separator + itemId + suffix + fileExtension;
        return ImageUtils.writeBitmapToPath(image, outputPath, format);
    }

    public void setComposedImage(Bitmap image) {
        composedImageFileUrl = writeBitmapWithSuffix(image, "COMPOSED",  Bitmap.CompressFormat.JPEG);
    }

    /**
     * Maps a MIME type to a draft type. JPEG and PNG become Collection when the
     * react-creative-tools flag is on, and Image otherwise. PDF and plain text both become PDF.
     * Video becomes Collection only when both flags are on, and Video otherwise. Null and any
     * other type give Unknown. Both flags are evaluated even for a null MIME.
     */
    public static DraftItemType getTypeFromMIME(String MIME) {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        boolean isReactCreativeToolsFeatureEnabled = featureFlagManager.evaluateFlagForBooleanFeature("react-creative-tools");
        boolean isAllowMultipleVideosEnable = featureFlagManager.evaluateFlagForBooleanFeature("enable-canvas-video");

        if (MIME == null) {
            return DraftItemType.Unknown;
        }
        else if (MIME.equals("image/jpeg")) {
            return isReactCreativeToolsFeatureEnabled ? DraftItemType.Collection : DraftItemType.Image;
        } else if (MIME.equals("image/png")) {
            return isReactCreativeToolsFeatureEnabled ? DraftItemType.Collection : DraftItemType.Image;
        } else if (MIME.equals("application/pdf") || MIME.equals("text/plain")) {
            return DraftItemType.PDF;
        } else if (FileUtils.isMimeTypeVideo(MIME)){
            return isReactCreativeToolsFeatureEnabled && isAllowMultipleVideosEnable ? DraftItemType.Collection : DraftItemType.Video;
        } else {
            return DraftItemType.Unknown;
        }
    }

    /**
     * With loadInBackground set, this submits an asynchronous Glide load whose listener relays
     * both outcomes to glideListener and returns null at once. Otherwise it loads the bitmap
     * synchronously on the calling thread and returns it. The three getters below follow the same
     * pattern for their own file paths.
     */
    public Bitmap getPhotoImage(Context context, boolean loadInBackground, RequestListener<Bitmap> glideListener) {
        if (loadInBackground) {
            RequestBuilder<Bitmap> loadRequest = ImageUtils.getBitmapFromUriAsync(context, this.photoImageFileUrl);
            loadRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    glideListener.onLoadFailed(exception, model, target, isFirstResource);
                    // Returning false lets Glide go on with its normal handling after the caller's
                    // listener has run; the caller's own return value is ignored.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    glideListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    return false;
                }
            });
            loadRequest.submit();
            return null; // Work in background, no synchronous bitmap to return.
        } else {
            return ImageUtils.getBitmapFromUriSync(context, this.photoImageFileUrl);
        }
    }

    /**
     * Reads composedImageFileUrl, the file that setComposedImage writes.
     */
    public Bitmap getComposedImage(Context context, boolean loadInBackground, RequestListener<Bitmap> glideListener) {
        if (loadInBackground) {
            RequestBuilder<Bitmap> loadRequest = ImageUtils.getBitmapFromUriAsync(context, this.composedImageFileUrl);
            loadRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    glideListener.onLoadFailed(exception, model, target, isFirstResource);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    glideListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    return false;
                }
            });
            loadRequest.submit();
            return null; // Work in background, no synchronous bitmap to return.
        } else {
            return ImageUtils.getBitmapFromUriSync(context, this.composedImageFileUrl);
        }
    }

    /**
     * Reads drawingImageFileUrl, the PNG layer that setDrawingImage writes.
     */
    public Bitmap getDrawingImage(Context context, boolean loadInBackground, RequestListener<Bitmap> glideListener) {
        if (loadInBackground) {
            RequestBuilder<Bitmap> loadRequest = ImageUtils.getBitmapFromUriAsync(context, this.drawingImageFileUrl);
            loadRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    glideListener.onLoadFailed(exception, model, target, isFirstResource);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    glideListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    return false;
                }
            });
            loadRequest.submit();
            return null; // Work in background, no synchronous bitmap to return.
        } else {
            return ImageUtils.getBitmapFromUriSync(context, this.drawingImageFileUrl);
        }
    }

    /**
     * Reads labelImageFileUrl, the PNG layer that setLabelImage writes.
     */
    public Bitmap getTextImage(Context context, boolean loadInBackground, RequestListener<Bitmap> glideListener) {
        if (loadInBackground) {
            RequestBuilder<Bitmap> loadRequest = ImageUtils.getBitmapFromUriAsync(context, this.labelImageFileUrl);
            loadRequest.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    glideListener.onLoadFailed(exception, model, target, isFirstResource);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    glideListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                    return false;
                }
            });
            loadRequest.submit();
            return null; // Work in background, no synchronous bitmap to return.
        } else {
            return ImageUtils.getBitmapFromUriSync(context, this.labelImageFileUrl);
        }
    }

    /**
     * A drawing video always reports "video"; otherwise the draft type maps to a lowercase type
     * string. Unknown, the constructor default, throws a RuntimeException, so the type has to be
     * set before this is called.
     */
    public String getPrimaryType() {
        if (isDrawingVideo()) {
            return "video";
        } else {
            switch (this.draftItemType) {
                case Image:
                    return "image";
                case Video:
                    return "video";
                case Drawing:
                    return "drawing";
                case Note:
                    return "text";
                case Link:
                    return "link";
                case PDF:
                    return "pdf";
                case Album:
                    return "album";
                case Collection:
                    return "collection";
                default:
                    // Should never get here.
                    throw new RuntimeException();
            }
        }
    }

    public boolean isAttachment() {
        return this.attachmentType != null;
    }

    /**
     * Returns null when the draft is not an attachment, matching isAttachment.
     */
    public String getAttachmentTypeValue() {
        return this.attachmentType == null ? null : this.attachmentType.getValue();
    }

    /**
     * Serializes the prompt with Gson and parses the result back into an org.json object.
     */
    public JSONObject getPromptInfoJson() throws JSONException {
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(this.inResponseToPrompt));
    }

    /**
     * A blank white drawing canvas shaped like the display and scaled down to the recording size,
     * both sides even.
     */
    public static Bitmap generateDrawingBackground() {
        Context appContext = Session.getInstance().getApplication().getBaseContext();
        return ComposeItemUtils.createWhiteDrawingBackgroundCanvas(ViewUtils.getDisplayDimensions(appContext));
    }

    /**
     * Fills an ARGB_8888 bitmap with white and marks it as alpha-free, which lets drawing code
     * treat it as opaque; the bitmap stays mutable for drawing.
     */
    public static Bitmap generateMutableWhiteBitmap(int width, int height) {
        Bitmap whiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        whiteBitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(whiteBitmap);
        canvas.drawColor(Color.WHITE);

        return whiteBitmap;
    }

    /**
     * Returns false without any change when there is no audio path. Otherwise it cancels any
     * recording in progress, deletes the file, clears the path and duration, and marks audio for
     * DELETE. The result reports only whether the file was deleted; the fields are reset either
     * way.
     */
    public boolean deleteAudioRecording() {
        if (StringUtils.isEmpty(this.audioPath)) {
            return false;
        }
        ComposeItemSession.getInstance().cancelAudioRecording();
        File f = new File(this.audioPath);
        boolean itemDeleted = f.delete();
        this.audioPath = null;
        this.audioDuration = 0;
        this.audioAction = DraftItemEditType.DELETE;
        return itemDeleted;
    }

    /**
     * Follows the same pattern for the drawing video at mainComponentUriString, which is treated
     * as a plain file path. Unlike the audio version, it leaves videoAction unchanged.
     */
    public boolean deleteVideoDrawingRecording() {
        if (StringUtils.isEmpty(this.mainComponentUriString)) {
            return false;
        }
        File f = new File(this.mainComponentUriString);
        boolean itemDeleted = f.delete();
        this.mainComponentUriString = null;
        this.videoDuration = 0;
        return itemDeleted;
    }
}
