/*
 * Gson and Serializable model of upload data from the web collection tool. It holds a map of page
 * data keyed by string, lists of deleted and ordered page ids, and a draft flag. Each page carries
 * an action, fabric data, file paths, an image data URL, an image map, caption and video details,
 * size and a link reference. The two key helpers build prefixed strings from a page id passed in
 * and read no page state.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the upload data created by the web collection tool
 */
@SuppressWarnings("unused")
public class WebCollectionUploadData implements Serializable {

    @SerializedName("pages") public HashMap<String, WebCollectionPageData> pages;
    @SerializedName("deletedPages") public ArrayList<String> deletedPageIds;
    @SerializedName("sortedPageIds") public ArrayList<String> sortedPageIds;
    @SerializedName("isDraft") public boolean isDraft;

    /**
     * As a non-static inner class, each instance is tied to an enclosing WebCollectionUploadData
     * instance.
     */
    public class WebCollectionPageData implements Serializable {
        @SerializedName("action") public String action;
        @SerializedName("fabricData") public HashMap<String, Object> fabricData;
        @SerializedName("canvasJsonFilePath") public String canvasJsonFilePath;
        @SerializedName("compositeImageFilePath") public String compositeImageFilePath;
        @SerializedName("compositeImageDataUrl") public String compositeImageDataUrl;
        @SerializedName("compositeImageMap") public ArrayList<HashMap<String, Object>> compositeImageMap;
        @SerializedName("captionData") public CaptionData captionData;
        @SerializedName("videoData") public VideoData videoData;
        @SerializedName("width") public int width;
        @SerializedName("height") public int height;
        @SerializedName("linkRefId") public String linkRefId;

        /**
         * Prefixes "canvas_" to the given id, so page "p1" yields "canvas_p1".
         */
        public String getCanvasJsonKeyForPageId(String pageId) {
            return "canvas_" + pageId;
        }

        /**
         * Prefixes "image_" to the given id, so page "p1" yields "image_p1".
         */
        public String getCompositeImageKeyForPageId(String pageId) {
            return "image_" + pageId;
        }
        /**
         * These fields carry no SerializedName, so Gson matches JSON keys to the field names text,
         * audioId and audioCaptionDuration.
         */
        public class CaptionData implements Serializable {
            public String text;
            public String audioId;
            public double audioCaptionDuration;
        }

        public class VideoData implements Serializable {
            public String videoId;
            public double videoDuration;
        }
    }
}
