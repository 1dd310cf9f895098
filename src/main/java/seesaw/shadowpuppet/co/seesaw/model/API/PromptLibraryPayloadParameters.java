package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Parameters carried with a prompt library payload. Which fields are filled depends on the payload
 * kind, as grouped below.
 */
public class PromptLibraryPayloadParameters extends APIObject
{
    // entire prompt library payload
    @SerializedName("tabId")
    public String tabId;
    @SerializedName("publicProfileId")
    public String publicProfileId;
    @SerializedName("publicProfilePath")
    public String publicProfilePath;
    @SerializedName("universalLink")
    public String universalLink;

    // payload regarding a single prompt
    @SerializedName("promptId")
    public String promptId;

    // payload regarding a single prompt collection
    @SerializedName("promptCollectionId")
    public String promptCollectionId;
    @SerializedName("collectionName")
    public String promptCollectionName;
    @SerializedName("isOwner")
    public boolean isOwner;

    // payload regarding a single user prompt
    @SerializedName("userPromptId")
    public String userPromptId;

    /**
     * Has no identity and always returns null.
     */
    @Override
    protected String id()
    {
        return null;
    }
}
