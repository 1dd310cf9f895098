package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptLibraryBridgePayload extends APIObject {
    @c_2("action")
    public String action;

    @c_2("height")
    public float height;

    @c_2("width")
    public float width;

    /**
     * Position and size are kept as plain floats, with no scaling applied here.
     */
    @c_2("x")
    public float xCoordinate;

    @c_2("y")
    public float yCoordinate;

    @c_2("messageId")
    public String messageId;

    @c_2("parameters")
    public PromptLibraryPayloadParameters parameters;

    /**
     * The message id serves as this payload's id, so id() is null when messageId is unset.
     */
    @Override
    protected String id() {
        return messageId;
    }
}
