/*
 * Gson-mapped reply to a single translation request; the translation sits under the
 * translated_data key, and the object reports no id.
 */
package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SingleCommentTranslationResponse extends APIObject {

    @Override
    protected String id() {
        return null;
    }

    @SerializedName("translated_data")
    public Translation singleTranslation;

}
