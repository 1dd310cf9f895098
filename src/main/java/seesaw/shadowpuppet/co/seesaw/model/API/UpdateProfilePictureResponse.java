/*
 * Gson model of the reply to a profile picture update, holding only the "url" string; id() returns
 * null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Response to a profile picture update
 */
public class UpdateProfilePictureResponse extends APIObject {

    @SerializedName("url") public String url;

    @Override protected String id() {
        return null;
    }

}
