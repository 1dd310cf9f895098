/*
 * Gson-mapped response that may carry a list of connected Blog objects under "connected_blogs" and
 * a single Blog under "blog"; either field is null when its key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class ListConnectedBlogResponse extends APIObject {

    @SerializedName("connected_blogs")
    public APIObjectList<Blog> blogs;

    @SerializedName("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
