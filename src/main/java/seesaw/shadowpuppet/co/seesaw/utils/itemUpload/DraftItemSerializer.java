package seesaw.shadowpuppet.co.seesaw.utils.itemUpload;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.radaee.pdf.Document;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * [Item upload] Serializes a new or edited DraftItem into a JSON object that conforms
 * to the item upload API.
 */
public class DraftItemSerializer {

    /** The DTO class that corresponds to the descriptor of the root item object (required for JSON serialization). */
    private static class RootObject {

        /** The class or group id. */
        @SerializedName("class_id")
        String classId;

        @SerializedName("item_primary_type")
        String primaryType;

        @SerializedName("upload_source")
        String uploadSource;

        /** See {@link DraftItem#getAttachmentTypeValue}. */
        @SerializedName("attachment_target_type")
        String attachmentType;

        /** See {@link Person#personId}. */
        @SerializedName("tagged_person_id_list")
        List<String> taggedStudentIds = null;

        /** See {@link Tag#tagId}. */
        @SerializedName("tag_id_list")
        List<String> taggedFolderIds = new LinkedList<>();

        @SerializedName("tagged_skills")
        AssignSkillListSectionedDataManager.SkillAssignmentsHolder taggedSkills;

        @SerializedName("user_id")
        String userId;

        /** The id of this item. */
        @SerializedName("item_id")
        String itemId;

        @SerializedName("in_response_to_prompt_id")
        String inResponseToPromptId;

        /** See {@link DraftItem#inResponseToPrompt}. */
        @SerializedName("in_response_to_prompt")
        Prompt inResponsePrompt;

        /** See {@link DraftItem#isAttachment()}. */
        @SerializedName("is_attachment")
        boolean isAttachment;

        /** Draft item flag. See {@link DraftItem#isDraft}. */
        @SerializedName("is_draft")
        Boolean isDraft;

        /** If the item is an attachment and contains a uploaded pdf, see {@link DraftItem#s3PdfAttachment }. */
        @SerializedName("s3_pdf_attachment")
        public ItemAttachment s3PdfAttachment;

        /** A sorted list of page ids (where the order of pages reflects the order in which they should be displayed). */
        @SerializedName("sorted_item_page_ids")
        List<String> sortedItemPageIds;

        /** The file objects, each of which describes a file associated with this item. */
        @SerializedName("files")
        Map<String, FileDescription> files = new HashMap<>();

        /** The map of relevant metadata values pertaining to an item. */
        @SerializedName("metadata")
        Map<String, Object> metadata = new HashMap<>();

        /** The logical parts which make up an item (the pages of a web collection). */
        @SerializedName("pages")
        Map<String, Map> pages = new HashMap<>();
    }

    /** Abstract base class for all of the metadata objects that an item may contain. */
    private static abstract class Metadata {

    }

    /** Entry in {@link RootObject#metadata} mapping to metadata for text annotations on images. */
    private static class TextMetadata extends Metadata {

        /** The literal string containing the annotation content. */
        @SerializedName("content")
        String content;
    }


    /** Entry in {@link RootObject#metadata} mapping to metadata for linked web content. */
    private static class LinkMetadata extends Metadata {

        @SerializedName("description")
        String description;

        @SerializedName("url")
        String url;
    }

    /** Abstract base class for all "files" descriptors that an item might contain. */
    private static abstract class FileDescription {

    }

    /** Files entry containing the description of an audio recording attached to a DraftItem. */
    private static class AudioFileDescription extends FileDescription {

        /** "keep", "update", "delete" */
        @SerializedName("action")
        String action;

        @SerializedName("file_name")
        String fileName;

        /**
         * Audio length is a double, while video length is a Long. Both are copied directly from
         * the draft item's durations.
         */
        @SerializedName("length")
        double length;

    }

    /**
     * Files entry for a collection page's canvas JSON. It is stored under the page's canvas JSON
     * key rather than a fixed name.
     */
    private static class CanvasJSONFileDescription extends FileDescription {

        @SerializedName("file_name")
        String fileName;

        @SerializedName("action")
        String action;

    }

    /** Files entry containing the description of an image attached to a DraftItem. */
    private static class ImageFileDescription extends FileDescription {

        /** "keep", "update", "delete" */
        @SerializedName("action")
        String action;

        @SerializedName("file_name")
        String fileName;

        @SerializedName("width")
        Integer width;

        @SerializedName("height")
        Integer height;
    }

    /** Files entry containing the description of a PDF attached to a DraftItem. */
    private static class PdfFileDescription extends FileDescription {

        @SerializedName("file_name")
        String fileName;

        @SerializedName("num_pages")
        int numPages;
    }

    /** Files entry containing the description of a video attached to a DraftItem. */
    private static class VideoFileDescription extends FileDescription {

        /** "keep", "update", "delete" */
        @SerializedName("action")
        String action;

        @SerializedName("file_name")
        String fileName;

        /**
         * Never assigned in this class, so every video entry names this poster file.
         */
        @SerializedName("poster_image_file_name")
        String posterImageFileName = "poster_image.jpg";

        @SerializedName("width")
        int width;

        @SerializedName("height")
        int height;

        @SerializedName("length")
        Long length;

    }

    /**
     * Constructs and returns the JSON for an update to an existing item (edit mode).
     *
     * @param context {@link Context} used to retrieve content and resources for building the DTO object.
     * @param item the draft item from which the JSON object is built.
     * @return the JSON object corresponding to the specified draft item in edit mode (as a string).
     */
    public static String getJsonWithEditItem(Context context, DraftItem item) {

        RootObject rootObject = new RootObject();
        rootObject.classId = item.getClassId();
        rootObject.primaryType = item.getPrimaryType();
        rootObject.uploadSource = item.getUploadSource();
        rootObject.userId = item.userId;
        rootObject.itemId = item.itemId;
        rootObject.inResponseToPromptId = item.getInResponseToPromptId();
        rootObject.attachmentType = item.getAttachmentTypeValue();
        // Edit and new mode copy the same scalar fields. Tags, files, metadata and pages are where
        // the two paths differ.
        rootObject.s3PdfAttachment = item.s3PdfAttachment;
        rootObject.isAttachment = item.isAttachment();
        rootObject.inResponsePrompt = item.inResponseToPrompt;
        rootObject.isDraft = item.isDraft;

        if (item.mode == DraftItem.DraftItemMode.DUPLICATION && Session.getInstance().isTeacherSession()) {
            // Only a teacher duplicating an item sends the tagged students; otherwise
            // the student tags and skills are nulled out.
            rootObject.taggedStudentIds = new LinkedList<>();
            List<Person> students = item.taggedStudents;
            if(students != null) {
                for (Person student : students) {
                    rootObject.taggedStudentIds.add(student.personId);
                }
            }
        } else {
            rootObject.taggedStudentIds = null;
            rootObject.taggedSkills = null;
        }

        // Each of the photo image, drawing image and text image gets its edit action; only
        // updated files also carry their dimensions and file name.

        ImageFileDescription photoImageDesc = new ImageFileDescription();
        photoImageDesc.action = getEditActionDescription(item.photoImageAction);
        if (item.photoImageAction == DraftItem.DraftItemEditType.UPDATE) {
            // The bitmap is loaded only for UPDATE, so keep and delete never read the image. For
            // UPDATE the getter must yield a bitmap, or the size lookup fails.
            Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);
            photoImageDesc.width = photoImageBitmap.getWidth();
            photoImageDesc.height = photoImageBitmap.getHeight();
            photoImageDesc.fileName = "photo_image.jpg";
        }
        rootObject.files.put("photo_image", photoImageDesc);


        ImageFileDescription drawImageDesc = new ImageFileDescription();
        drawImageDesc.action = getEditActionDescription(item.drawingImageAction);
        if (item.drawingImageAction == DraftItem.DraftItemEditType.UPDATE) {
            Bitmap drawingImageBitmap = item.getDrawingImage(context, false, null);
            drawImageDesc.width = drawingImageBitmap.getWidth();
            drawImageDesc.height = drawingImageBitmap.getHeight();
            drawImageDesc.fileName = "drawing_image.png";
        }
        rootObject.files.put("drawing_image", drawImageDesc);

        ImageFileDescription textImageDesc = new ImageFileDescription();
        textImageDesc.action = getEditActionDescription(item.labelImageAction);
        if (item.labelImageAction == DraftItem.DraftItemEditType.UPDATE) {
            Bitmap textImageBitmap = item.getTextImage(context, false, null);
            textImageDesc.width = textImageBitmap.getWidth();
            textImageDesc.height = textImageBitmap.getHeight();
            textImageDesc.fileName = "text_image.png";
        }
        rootObject.files.put("text_image", textImageDesc);

        // In edit mode a video entry is only sent for a drawing video whose video is being
        // updated. Otherwise no "video" key appears.
        if (item.isDrawingVideo() && item.videoAction == DraftItem.DraftItemEditType.UPDATE) {
            VideoFileDescription videoFileDesc = new VideoFileDescription();
            videoFileDesc.action = getEditActionDescription(item.videoAction);
            // The casts truncate toward zero, so a width of 1279.6 is sent as 1279.
            videoFileDesc.width = (int)item.videoSize.width;
            videoFileDesc.height = (int)item.videoSize.height;
            videoFileDesc.length = item.videoDuration;
            videoFileDesc.fileName = "video.mp4";
            rootObject.files.put("video", videoFileDesc);
        }

        // Unlike a new item, the audio entry is always present in edit mode. For keep or delete it
        // has no file name, and its length stays at the primitive default of 0.
        AudioFileDescription audioFileDesc = new AudioFileDescription();
        audioFileDesc.action = getEditActionDescription(item.audioAction);
        if (item.audioAction == DraftItem.DraftItemEditType.UPDATE) {
            audioFileDesc.length = item.audioDuration;
            audioFileDesc.fileName = "recording.m4a";
        }
        rootObject.files.put("audio_recording", audioFileDesc);

        if (item.getWebCollectionUploadData() != null) {
            WebCollectionUploadData collectionUploadData = item.getWebCollectionUploadData();
            rootObject.sortedItemPageIds = collectionUploadData.sortedPageIds;

            // Deleted pages are written first and carry only an action. If the same page id also
            // has an "update" action in pages, the put in the loop below replaces this entry.
            for (String key : collectionUploadData.deletedPageIds) {
                Map deletedPageEntry = new HashMap();
                deletedPageEntry.put("action", getEditActionDescription(DraftItem.DraftItemEditType.DELETE));
                rootObject.pages.put(key, deletedPageEntry);
            }

            for (Map.Entry<String, WebCollectionUploadData.WebCollectionPageData> pageSet : collectionUploadData.pages.entrySet()) {

                WebCollectionUploadData.WebCollectionPageData page = pageSet.getValue();
                String pageId = pageSet.getKey();

                // Only pages whose action equals "update" get files and a page entry. Any other
                // action, such as "keep", leaves the page out of both maps. page.action must be
                // non-null here.
                if (page.action.equals(getEditActionDescription(DraftItem.DraftItemEditType.UPDATE))) {
                    generateItemDescriptionForCollectionPage(rootObject, page, pageId);
                    generateDictForCollectionPage(rootObject, page, pageId);
                }
            }
        }

        // An empty annotation is treated like a missing one, so "text" metadata is only sent for
        // non-empty content.
        if (item.textAnnotation != null && item.textAnnotation.length() > 0) {
            TextMetadata textMetadata = new TextMetadata();
            textMetadata.content = item.textAnnotation;
            rootObject.metadata.put("text", textMetadata);
        }

        if (item.labelDescriptions != null) {
            rootObject.metadata.put("labels", item.labelDescriptions);
        }

        return new Gson().toJson(rootObject);
    }

    /**
     * Constructs and returns the JSON for a new item (as opposed to an edit to an existing item).
     * @param context {@link Context} used to retrieve content and resources for building the DTO object.
     * @param item the draft item from which the JSON object is built
     * @return the JSON object corresponding to the specified draft item (as a string)
     */
    public static String getJsonWithNewItem(Context context, DraftItem item) {

        RootObject rootObject = new RootObject();
        rootObject.classId = item.getClassId();
        rootObject.primaryType = item.getPrimaryType();
        rootObject.uploadSource = item.getUploadSource();
        // New items always send a list, empty when no students are tagged. Edit mode sends null
        // unless a teacher is duplicating.
        rootObject.taggedStudentIds = new LinkedList<>();
        rootObject.userId = item.userId;
        rootObject.itemId = item.itemId;
        rootObject.inResponseToPromptId = item.getInResponseToPromptId();
        rootObject.attachmentType = item.getAttachmentTypeValue();
        rootObject.isAttachment = item.isAttachment();
        rootObject.inResponsePrompt = item.inResponseToPrompt;
        rootObject.isDraft = item.isDraft;
        rootObject.s3PdfAttachment = item.s3PdfAttachment;

        if (item.taggedStudents != null) {
            for (Person taggedStuden : item.taggedStudents) {
                //add all the tagged students to the api request
                rootObject.taggedStudentIds.add(taggedStuden.personId);
            }
        }

        // Folder tags are only sent for new items. In edit mode tag_id_list stays the empty
        // default list.
        if (item.folders != null) {
            for (Tag folder : item.folders) {
                rootObject.taggedFolderIds.add(folder.tagId);
            }
        }
        // Skills are passed through as they are. In edit mode this field is never set.
        rootObject.taggedSkills = item.taggedSkills;

        generateNewDraftItemDescription(context, rootObject, item);

        if (item.textAnnotation != null && item.textAnnotation.length() > 0) {
            TextMetadata textMetadata = new TextMetadata();
            textMetadata.content = item.textAnnotation;
            rootObject.metadata.put("text", textMetadata);
        }

        if (item.labelDescriptions != null) {
            rootObject.metadata.put("labels", item.labelDescriptions);
        }

        generatePagesDict(item, rootObject);

        return new Gson().toJson(rootObject);
    }

    /** Builds and adds file/page entries to a root object for a new item being created (vs. an existing one being updated). */
    private static void generateNewDraftItemDescription(Context context,  RootObject rootObject, DraftItem item) {

        // A drawing video returns early. It never reaches the type switch or the audio step, so
        // its files map holds only the video entry.
        if (item.isDrawingVideo()) {
            VideoFileDescription videoFileDesc = new VideoFileDescription();
            videoFileDesc.width = (int)item.videoSize.width;
            videoFileDesc.height = (int)item.videoSize.height;
            videoFileDesc.length = item.videoDuration;
            videoFileDesc.fileName = "video.mp4";
            rootObject.files.put("video", videoFileDesc);
            return;
        }

        switch(item.draftItemType){
            case Image:
            {
                ImageFileDescription photoImageDesc = new ImageFileDescription();
                Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);
                photoImageDesc.width = photoImageBitmap.getWidth();
                photoImageDesc.height = photoImageBitmap.getHeight();
                photoImageDesc.fileName = "photo_image.jpg";
                rootObject.files.put("photo_image", photoImageDesc);

                // In an Image item the drawing and text images are optional. Each is described
                // only when its file URL is set.
                if (item.drawingImageFileUrl != null){
                    Bitmap drawingImageBitmap = item.getDrawingImage(context, false, null);
                    ImageFileDescription drawImageDesc = new ImageFileDescription();
                    drawImageDesc.width = drawingImageBitmap.getWidth();
                    drawImageDesc.height = drawingImageBitmap.getHeight();
                    drawImageDesc.fileName = "drawing_image.png";
                    rootObject.files.put("drawing_image", drawImageDesc);
                }

                if (item.labelImageFileUrl != null){
                    Bitmap labelImageBitmap = item.getTextImage(context, false, null);
                    ImageFileDescription textImageDesc = new ImageFileDescription();
                    textImageDesc.width = labelImageBitmap.getWidth();
                    textImageDesc.height = labelImageBitmap.getHeight();
                    textImageDesc.fileName = "text_image.png";
                    rootObject.files.put("text_image", textImageDesc);
                }
                break;
            }
            case Video:
            {
                VideoFileDescription videoFileDesc = new VideoFileDescription();
                videoFileDesc.width = (int)item.videoSize.width;
                videoFileDesc.height = (int)item.videoSize.height;
                videoFileDesc.length = item.videoDuration;
                videoFileDesc.fileName = "video.mp4";
                rootObject.files.put("video", videoFileDesc);
                break;
            }
            case Drawing: {
                // get the photo and drawing image and add them into the file map
                ImageFileDescription photoImageDesc = new ImageFileDescription();
                Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);
                photoImageDesc.width = photoImageBitmap.getWidth();
                photoImageDesc.height = photoImageBitmap.getHeight();
                photoImageDesc.fileName = "photo_image.jpg";
                rootObject.files.put("photo_image", photoImageDesc);

                ImageFileDescription drawImageDesc = new ImageFileDescription();
                // A Drawing item always sends a drawing image, so getDrawingImage must yield a
                // bitmap here. Only the text image is optional.
                Bitmap drawingImageBitmap = item.getDrawingImage(context, false, null);
                drawImageDesc.width = drawingImageBitmap.getWidth();
                drawImageDesc.height = drawingImageBitmap.getHeight();
                drawImageDesc.fileName = "drawing_image.png";
                rootObject.files.put("drawing_image", drawImageDesc);

                if (item.labelImageFileUrl != null) {
                    Bitmap labelImageBitmap = item.getTextImage(context, false, null);
                    ImageFileDescription textImageDesc = new ImageFileDescription();
                    textImageDesc.width = labelImageBitmap.getWidth();
                    textImageDesc.height = labelImageBitmap.getHeight();
                    textImageDesc.fileName = "text_image.png";
                    rootObject.files.put("text_image", textImageDesc);
                }

                break;
            }
            case Note: {
                // get the photo image and add it into the file map as the rear image
                ImageFileDescription photoImageDesc = new ImageFileDescription();
                Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);
                photoImageDesc.width = photoImageBitmap.getWidth();
                photoImageDesc.height = photoImageBitmap.getHeight();
                // Note, Link and PDF items send the photo under "rear_image" with file name
                // rear_image.jpg, instead of photo_image.
                photoImageDesc.fileName = "rear_image.jpg";
                rootObject.files.put("rear_image", photoImageDesc);
                break;
            }
            case Link: {
                // get the photo image and add it into the file map as the rear image
                ImageFileDescription photoImageDesc = new ImageFileDescription();
                Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);

                photoImageDesc.width = photoImageBitmap.getWidth();
                photoImageDesc.height = photoImageBitmap.getHeight();
                photoImageDesc.fileName = "rear_image.jpg";
                rootObject.files.put("rear_image", photoImageDesc);

                LinkMetadata linkMetaData = new LinkMetadata();
                linkMetaData.url = item.linkUrl;
                linkMetaData.description = item.linkDescription;
                rootObject.metadata.put("link", linkMetaData);
                break;
            }
            case PDF: {
                // get the photo image and add it into the file map as the rear image
                ImageFileDescription photoImageDesc = new ImageFileDescription();
                Bitmap photoImageBitmap = item.getPhotoImage(context, false, null);
                photoImageDesc.width = photoImageBitmap.getWidth();
                photoImageDesc.height = photoImageBitmap.getHeight();
                photoImageDesc.fileName = "rear_image.jpg";
                rootObject.files.put("rear_image", photoImageDesc);

                // create the pdf description and add num_pages along with the file name into
                // the file map
                Document doc = new Document();
                doc.a(item.pdfFileUrl, "");
                PdfFileDescription pdfFileDesc = new PdfFileDescription();
                pdfFileDesc.fileName = "item.pdf";
                pdfFileDesc.numPages = doc.d();
                rootObject.files.put("attachment", pdfFileDesc);
                doc.b();

                break;
            }
            case Collection:{
                // Precondition: getWebCollectionUploadData() is non-null for a Collection item.
                // Every page gets file entries here, whatever its action.
                for(Map.Entry<String, WebCollectionUploadData.WebCollectionPageData> pageSet: item.getWebCollectionUploadData().pages.entrySet()){
                    String pageId = pageSet.getKey();
                    generateItemDescriptionForCollectionPage(rootObject, pageSet.getValue(), pageId);
                }

                break;
            }
            default:
                // Any draftItemType not handled above aborts serialization of the whole item.
                throw new RuntimeException();
        }

        // Audio is only described when a recording path exists and its duration is positive, so a
        // zero-length recording is dropped.
        if (item.audioPath != null && item.audioDuration > 0.0f) {
            AudioFileDescription audioFileDesc = new AudioFileDescription();
            audioFileDesc.length = item.audioDuration;
            audioFileDesc.fileName = "recording.m4a";
            rootObject.files.put("audio_recording", audioFileDesc);
        }
    }

    /**
     * Copies the page order and builds a page entry for every collection page. Does nothing for
     * items without collection data.
     */
    private static void generatePagesDict(DraftItem item, RootObject rootObject) {
        if (item.getWebCollectionUploadData() != null) {
            rootObject.sortedItemPageIds = item.getWebCollectionUploadData().sortedPageIds;
            // Unlike edit mode, every page gets a page entry here, regardless of its action.
            for (Map.Entry<String, WebCollectionUploadData.WebCollectionPageData> pageSet : item.getWebCollectionUploadData().pages.entrySet()) {
                String pageId = pageSet.getKey();
                WebCollectionUploadData.WebCollectionPageData page = pageSet.getValue();
                generateDictForCollectionPage(rootObject, page, pageId);
            }
        }
    }

    /**
     * Builds the pages entry for one collection page. Optional keys are only added when their
     * source field is set. An existing entry for the same pageId is replaced.
     */
    private static void generateDictForCollectionPage(RootObject rootObject, WebCollectionUploadData.WebCollectionPageData page, String pageId) {
        String canvasJsonKey = page.getCanvasJsonKeyForPageId(pageId);
        HashMap pageInfoDict = new HashMap();

        if (page.compositeImageFilePath != null){
            pageInfoDict.put("composite_image_file_key",  page.getCompositeImageKeyForPageId(pageId));
        }

        // The canvas JSON key is always present, even when the page has no composite image.
        pageInfoDict.put("canvas_json_file_key", canvasJsonKey);

        if (page.captionData != null) {
            if (page.captionData.text != null) {
                pageInfoDict.put("caption", page.captionData.text);
            }
            if(page.captionData.audioId != null){

                // Durations are sent as strings: 12.5 becomes "12.5" and 3 becomes "3.0". The
                // duration is only added when an audio id is present.
                pageInfoDict.put("audio_caption_duration", Double.toString(page.captionData.audioCaptionDuration));

                pageInfoDict.put("audio_caption_id", page.captionData.audioId);
            }
        }

        if(page.videoData != null){
            pageInfoDict.put("video_duration", Double.toString(page.videoData.videoDuration));
            pageInfoDict.put("video_id", page.videoData.videoId);
        }

        if(page.compositeImageMap != null){
            // The map is wrapped once more, so the output nests as composite_image_map, then
            // compositeImageMap, then the page's own map.
            HashMap map = new HashMap();
            map.put("compositeImageMap", page.compositeImageMap);
            pageInfoDict.put("composite_image_map", map);
        }

        if(page.linkRefId != null){
            pageInfoDict.put("link_ref_id", page.linkRefId);
        }

        rootObject.pages.put(pageId, pageInfoDict);
    }

    /**
     * Adds the files entries for one collection page. A composite image is added only when its
     * file path is set, and a canvas JSON file is always added. Both carry the page's own action.
     */
    private static void generateItemDescriptionForCollectionPage(RootObject rootObject, WebCollectionUploadData.WebCollectionPageData page, String pageId){
        if(page.compositeImageFilePath != null){
            ImageFileDescription imageFileDesc = new ImageFileDescription();
            imageFileDesc.width = page.width;
            imageFileDesc.height = page.height;
            // The file name is the key plus an extension. For example, key "p1-img" gives file
            // name "p1-img.jpg" under files key "p1-img". This is the same key the page entry's
            // composite_image_file_key refers to.
            imageFileDesc.fileName = page.getCompositeImageKeyForPageId(pageId) + ".jpg";
            imageFileDesc.action = page.action;
            rootObject.files.put(page.getCompositeImageKeyForPageId(pageId), imageFileDesc);
        }

        CanvasJSONFileDescription canvasJSONFileDescription = new CanvasJSONFileDescription();
        // As with the composite image, key "p1-canvas" gives "p1-canvas.json" under files key
        // "p1-canvas", matching canvas_json_file_key in the page entry.
        canvasJSONFileDescription.fileName =  page.getCanvasJsonKeyForPageId(pageId) + ".json";
        canvasJSONFileDescription.action = page.action;
        rootObject.files.put(page.getCanvasJsonKeyForPageId(pageId), canvasJSONFileDescription);
    }

    /**
     * Translates the specified edit type for an item that is being edited into the corresponding string.
     *
     * @param editType the edit type
     * @return string describing the edit type, as required by the item upload API (see {@link ImageFileDescription#action}).
     */
    public static String getEditActionDescription(DraftItem.DraftItemEditType editType) {
        // A null editType throws NullPointerException from the switch. A constant not listed here
        // returns null.
        switch(editType) {
            case KEEP: return "keep";
            case UPDATE: return "update";
            case DELETE: return "delete";
            default:
                break;
        }

        return null;
    }
}
