/*
 * Gson model of a blog's settings and visit count as the API returns them. Each field maps to the
 * snake_case key in its annotation, and the identity that APIObject asks for through id() is the
 * blog's id field.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Blog extends APIObject {
    @SerializedName("id")
    public String blogId;

    @SerializedName("url")
    public String url;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("header_image_url")
    public String headerImageUrl;

    @SerializedName("num_visits")
    public long numVisits;

    @SerializedName("password")
    public String password;

    @SerializedName("password_enabled")
    public boolean passwordEnabled;

    @SerializedName("comments_enabled")
    public boolean commentsEnabled;

    @SerializedName("show_folders")
    public boolean showFolders;

    @SerializedName("subdomain")
    public String subdomain;

    @Override
    protected String id() {
        return blogId;
    }
}
