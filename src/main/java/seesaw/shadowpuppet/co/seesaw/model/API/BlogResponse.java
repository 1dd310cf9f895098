/*
 * Gson-mapped wrapper around a single Blog under the "blog" key. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class BlogResponse extends APIObject {

    @SerializedName("blog")
    public Blog blog;

    @Override
    protected String id() { return null;}

}
