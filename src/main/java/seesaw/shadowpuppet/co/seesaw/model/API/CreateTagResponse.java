/*
 * Gson-mapped result of creating a tag, returning the tag and a folder selection mode string. id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public class CreateTagResponse extends APIObject {
    @SerializedName("tag")
    public Tag tag;

    @SerializedName("folder_selection_mode")
    public String folderSelectionMode;

    @Override
    protected String id() { return null;}
}
