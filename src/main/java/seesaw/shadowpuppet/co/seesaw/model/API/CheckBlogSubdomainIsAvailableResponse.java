/*
 * Gson-mapped answer to a blog subdomain check: whether the subdomain is available, the URL prefix
 * and a message.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CheckBlogSubdomainIsAvailableResponse extends APIObject {
    @SerializedName("available")
    public boolean available;

    @SerializedName("url_prefix")
    public String urlPrefix;

    @SerializedName("message")
    public String message;

    @Override
    protected String id() {return null;}
}
