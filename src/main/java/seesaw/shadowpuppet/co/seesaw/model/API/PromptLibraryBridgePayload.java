/*
 * Gson-mapped message carrying an action name, a rectangle given by x, y, width and height, and
 * parameters; messageId serves as its id().
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptLibraryBridgePayload extends APIObject {
    @SerializedName("action")
    public String action;

    /**
     * A missing numeric key leaves its float at 0, so an absent rectangle reads as zero size at
     * the origin.
     */
    @SerializedName("height")
    public float height;

    @SerializedName("width")
    public float width;

    @SerializedName("x")
    public float xCoordinate;

    @SerializedName("y")
    public float yCoordinate;

    @SerializedName("messageId")
    public String messageId;

    @SerializedName("parameters")
    public PromptLibraryPayloadParameters parameters;

    @Override
    protected String id() {
        return messageId;
    }
}
