/*
 * Gson-mapped blog dashboard summary: the blog plus its student and item counts.
 * ClassItemsResponse also embeds it under "dashboard_info".
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class BlogDashboardInfo extends APIObject{
    @SerializedName("student_count")
    public int studentCount;

    @SerializedName("blog")
    public Blog blog;

    @SerializedName("item_count")
    public int itemCount;

    @Override
    protected String id() { return null;}

}
