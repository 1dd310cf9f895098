/*
 * Gson-mapped count of connected blogs. It reads as 0 when the key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ConnectedBlogsCountResponse extends APIObject {
    @SerializedName("connected_blog_count")
    public int count;

    @Override
    protected String id() { return null;}
}
