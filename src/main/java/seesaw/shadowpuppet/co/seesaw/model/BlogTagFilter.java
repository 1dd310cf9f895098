package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A folder of the class blog with the number of blog posts in it, as listed by the blog's folder
 * filter. Callers turn it into a Tag.
 */
public class BlogTagFilter extends APIObject {
    @SerializedName("tag_id")
    public String id;

    @SerializedName("tag_name")
    public String name;

    @SerializedName("tag_color")
    public String color;

    @SerializedName("count")
    public int count;

    @Override
    protected String id() {
        return id;
    }
}
