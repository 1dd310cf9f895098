package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Parameters carried with a prompt library payload. Which fields are filled depends on the payload
 * kind, as grouped below.
 */
public class PromptLibraryPayloadParameters extends APIObject
{
    // entire prompt library payload
    @c_2("tabId")
    public String tabId;
    @c_2("publicProfileId")
    public String publicProfileId;
    @c_2("publicProfilePath")
    public String publicProfilePath;
    @c_2("universalLink")
    public String universalLink;

    // payload regarding a single prompt
    @c_2("promptId")
    public String promptId;

    // payload regarding a single prompt collection
    @c_2("promptCollectionId")
    public String promptCollectionId;
    @c_2("collectionName")
    public String promptCollectionName;
    @c_2("isOwner")
    public boolean isOwner;

    // payload regarding a single user prompt
    @c_2("userPromptId")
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
