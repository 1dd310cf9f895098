package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

/**
 * Translations for an item, its pages and its comments. The page and comment maps are keyed by
 * string.
 */
public class ItemAndCommentsTranslationResponse extends APIObject {

    @c_2("item_translated_data")
    public Translation itemTranslation;

    @c_2("pages_translated_data")
    public Map<String, Translation> pagesTranslatedData;

    @c_2("comments_translated_data")
    public Map<String, Translation> commentTranslationMap;

    @c_2("has_translated_all")
    public boolean hasTranslatedAll;

    @Override
    protected String id() {
        return null;
    }
}
