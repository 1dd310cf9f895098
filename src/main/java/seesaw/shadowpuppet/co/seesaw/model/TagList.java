/*
 * Gson model of a named group of tags; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class TagList extends APIObject {

    @SerializedName("name")
    public String name;

    @SerializedName("tags")
    public APIObjectList<Tag> tags;

    @Override
    protected String id() {
        return null;
    }
}
