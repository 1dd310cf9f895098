/*
 * Translatable Gson model of conversation info: a numeric last-update value and a preview snippet
 * string; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;

public class Info extends TranslatableApiObject {
    @SerializedName("last_update") public Double lastUpdate;

    @SerializedName("snippet") public String previewSnippet;


    @Override protected String id() {
        return null;
    }


}
