package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class for the message payload from web for creative tool actions
 */
@SuppressWarnings("unused")
public class WebCreativeToolPayload implements Serializable {

    @SerializedName("action") public String action;
    @SerializedName("messageId") public String messageId;
    /**
     * Nested parameter object, which stays null when the payload has no parameters key.
     */
    @SerializedName("parameters") public WebCreativeToolPayloadParameters parameters;

}
