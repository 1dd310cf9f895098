package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class for the parameters of the message payload from web for creative tool actions
 */
@SuppressWarnings("unused")
public class WebCreativeToolPayloadParameters implements Serializable {

    // Upload parameters
    @SerializedName("uploadData") public WebCollectionUploadData webCollectionUploadData;
    @SerializedName("imageDataUrl") public String imageDataUrl;
    @SerializedName("thumbnailDataUrl") public String thumbnailDataUrl;
    @SerializedName("audioDataUrl") public String audioDataUrl;
    @SerializedName("videoDataUrl") public String videoDataUrl;
    @SerializedName("externalURL") public String externalURL;

    // Alert parameters
    @SerializedName("alertTitle") public String alertTitle;
    @SerializedName("alertMessage") public String alertMessage;
    @SerializedName("alertOptions") public HashMap<String, String> alertOptions;
    /**
     * The error object is held as a string rather than as a parsed structure.
     */
    @SerializedName("alertErrorObject") public String alertErrorObjectJsonString;

    // Basic parameters
    @SerializedName("currentPageId") public String currentPageId;
    /**
     * Identifies the page and tool the message refers to. Either may be null when absent.
     */
    @SerializedName("currentCreativeTool") public String currentCreativeTool;
    /**
     * Booleans in this class read as false when their key is absent.
     */
    @SerializedName("currentPageHasVideo") public boolean currentPageHasVideo;

    // Composite image url map that contains image to delete and image to add
    @SerializedName("compositeImageURLsPageIdsToDelete") public ArrayList<String> compositeImageURLsPageIdsToDelete;
    /**
     * Nested string maps, passed on as received. The layout of the inner map is not fixed here.
     */
    @SerializedName("compositeImageURLsToUpdate") public HashMap<String, HashMap<String,String>> compositeImageURLsToUpdate;

    // Link url
    @SerializedName("linkURL") public String linkURL;

    // Autosave parameters
    @SerializedName("pages") public JsonElement autoSavePagesData;

    // Plus NUX
    @SerializedName("plusNuxToShow") public String plusNuxToShow;


    // Composite Image Stuff
    @SerializedName("compositeImageScaleMappingsToUpdate") public HashMap<String, Object> compositeImageScaleMappingsToUpdate;
    /**
     * Entries listed here are removed, alongside the update map above. Either may be null.
     */
    @SerializedName("compositeImageScaleMappingsToDelete") public ArrayList<String> compositeImageScaleMappingsToDelete;

    // Should skip go back alert
    @SerializedName("shouldSkipGoBackAlert") public boolean shouldSkipGoBackAlert;

}
