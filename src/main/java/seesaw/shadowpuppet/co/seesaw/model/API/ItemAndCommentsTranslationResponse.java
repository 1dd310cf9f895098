/*
 * Gson-mapped translation result: one Translation for the item, plus maps of Translation for pages
 * and for comments, keyed by the string keys in the JSON. hasTranslatedAll holds the server's flag
 * and is false when the key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

public class ItemAndCommentsTranslationResponse extends APIObject {

    @SerializedName("item_translated_data")
    public Translation itemTranslation;

    @SerializedName("pages_translated_data")
    public Map<String, Translation> pagesTranslatedData;

    @SerializedName("comments_translated_data")
    public Map<String, Translation> commentTranslationMap;

    @SerializedName("has_translated_all")
    public boolean hasTranslatedAll;

    @Override
    protected String id() {
        return null;
    }
}
