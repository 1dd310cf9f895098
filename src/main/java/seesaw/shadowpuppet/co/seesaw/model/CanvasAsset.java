package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;

public class CanvasAsset implements Serializable {

    public enum AssetType {IMAGE, VIDEO, NONE}
    public enum VideoOrigin {SCREEN_RECORDING, VIDEO_RECORDING, FILE_UPLOAD}

    @SerializedName("type")
    public String type;
    @SerializedName("mimeType")
    public String mimeType;
    @SerializedName("assetUrl")
    public String canvasAssetUrl;
    @SerializedName("thumbnailUrl")
    public String canvasThumbnailUrl; // video thumbnail
    @SerializedName("options")
    public HashMap<String, Object> options;

    /**
     * These private fields carry no serialized names, so toJson also writes them under their field
     * names whenever they are non-null.
     */
    private String mAssetUrl;
    private String mThumbnailUrl;
    private VideoOrigin mVideoOrigin;

    /**
     * Image asset; the MIME type falls back to image/png when the path gives none. options stays
     * null, and so is left out of the JSON, unless shouldLockLayout is true.
     */
    public CanvasAsset(String assetUrl, Boolean shouldLockLayout) {
        mAssetUrl = assetUrl;
        String mimeType = FileUtils.getMimeTypeFromPath(mAssetUrl);
        type = "image";
        this.mimeType = mimeType != null ? mimeType : "image/png";
        canvasAssetUrl = generateFileUploadUrl(mAssetUrl);

        if (shouldLockLayout) {
            options = getFullScreenOptions();
        }
    }

    public CanvasAsset(String assetUrl, String thumbnailUrl, VideoOrigin origin, Boolean shouldLockLayout) {
        setupVideoAsset(assetUrl, thumbnailUrl, origin, shouldLockLayout);
    }

    public CanvasAsset(VideoInfoObject videoInfoObject, VideoOrigin origin, Boolean shouldLockLayout) {
        setupVideoAsset(videoInfoObject.getVideoPath(), videoInfoObject.getThumbnailPath(), origin, shouldLockLayout);
    }

    /**
     * Unlike the image constructor, this always sets options to a non-null map, since the origin
     * metadata is stored in it. The thumbnail URL is converted only when a thumbnail path was
     * given, and the MIME type falls back to video/mp4.
     */
    private void setupVideoAsset(String assetUrl, String thumbnailUrl, VideoOrigin origin, Boolean shouldLockLayout) {
        mAssetUrl = assetUrl;
        mThumbnailUrl = thumbnailUrl;
        String mimeType = FileUtils.getMimeTypeFromPath(mAssetUrl);
        type = "video";
        this.mimeType = mimeType != null ? mimeType : "video/mp4";
        canvasAssetUrl = generateFileUploadUrl(mAssetUrl);

        if (mThumbnailUrl != null) {
            canvasThumbnailUrl = generateFileUploadUrl(mThumbnailUrl);
        }

        if (shouldLockLayout) {
            options = getFullScreenOptions();
        } else {
            options = new HashMap<>();
        }

        // Each origin maps to the string of its own enum name.
        String sourceString = null;
        switch (origin) {
            case SCREEN_RECORDING:
                sourceString = "SCREEN_RECORDING";
                break;
            case VIDEO_RECORDING:
                sourceString = "VIDEO_RECORDING";
                break;
            case FILE_UPLOAD:
                sourceString = "FILE_UPLOAD";
                break;
        }

        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("origin", sourceString);
        options.put("metadata", metadata);
    }

    public String getAssetUrl() {
        return mAssetUrl;
    }

    private static String generateFileUploadUrl(String path) {
        return "file://" + path;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Image types are checked first, so a MIME type in both lists counts as IMAGE; anything in
     * neither list gives NONE.
     */
    public static AssetType getTypeFromMimeType(String mimeType) {
        HashSet<String> videoHashset = Sets.newHashSet(Constants.SUPPORTED_VIDEO_TYPES);
        HashSet<String> imageHashset = Sets.newHashSet(Constants.SUPPORTED_IMAGE_TYPES);
        if (imageHashset.contains(mimeType)) {
            return AssetType.IMAGE;
        } else if (videoHashset.contains(mimeType)) {
            return AssetType.VIDEO;
        } else {
            return AssetType.NONE;
        }
    }

    /**
     * Builds a fresh map on each call, so adding the metadata key for one asset leaves other
     * assets unchanged.
     */
    private static HashMap<String, Object> getFullScreenOptions() {
        HashMap<String, Object> options = new HashMap<>();
        options.put("lockStatus", "locked");
        options.put("scale", 1);
        return options;
    }

    public JSONObject toJson() throws JSONException {
        Gson gson = new Gson();
        // Serializes through Gson and reparses the result, so the JSONObject keys are the
        // annotated names plus any non-null private fields.
        String assetJson = gson.toJson(CanvasAsset.this);
        return new JSONObject(assetJson);
    }
}
