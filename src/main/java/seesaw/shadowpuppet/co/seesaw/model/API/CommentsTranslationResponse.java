/*
 * Gson-mapped comment translations, with each key in the "comments_translated_data" object mapped
 * to its Translation. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

public class CommentsTranslationResponse extends APIObject {
    @SerializedName("comments_translated_data")
    public Map<String, Translation> commentTranslationMap;

    @Override
    protected String id() { return null; }
}
