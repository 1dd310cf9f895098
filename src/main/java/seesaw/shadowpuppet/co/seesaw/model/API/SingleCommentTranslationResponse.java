/*
 * Gson response wrapper holding one Translation read from the "translated_data" key; id() returns
 * null, so it has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SingleCommentTranslationResponse extends APIObject {
    @SerializedName("translated_data")
    public Translation singleTranslation;

    @Override
    protected String id() {
        return null;
    }
}
