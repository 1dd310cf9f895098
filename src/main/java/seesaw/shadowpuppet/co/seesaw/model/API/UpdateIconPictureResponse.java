/*
 * Gson model of the reply to an icon picture update, holding only the "url" string; id() returns
 * null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Response to an icon picture update
 */
public class UpdateIconPictureResponse extends APIObject {

    @SerializedName("url") public String url;

    @Override protected String id() {
        return null;
    }

}
