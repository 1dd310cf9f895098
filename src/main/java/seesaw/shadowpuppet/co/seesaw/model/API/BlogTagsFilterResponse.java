/*
 * Gson-mapped list of blog tag filters under the "tags" key, kept as an APIObjectList. id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.BlogTagFilter;

public class BlogTagsFilterResponse extends APIObject {
    @SerializedName("tags")
    public APIObjectList<BlogTagFilter> tags;

    @Override
    protected String id() {return null;}
}
