/*
 * Presents a filter entry from JSON (id, name, photo URL and count) through the AbstractPerson
 * interface, so it can be shown where people are listed. Unlike Person, ap_getCount returns the
 * deserialized count.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PersonFilter extends APIObject implements AbstractPerson {
    @SerializedName("id")                  public String   id;
    @SerializedName("name")                public String   name;
    @SerializedName("profile_photo_url")   public String   profile_photo_url;
    /**
     * Stays 0 when the key is missing from the JSON.
     */
    @SerializedName("count")               public int      count;

    @Override
    protected String id() {
        return id;
    }

    @Override
    public String ap_getId() {
        return id;
    }

    @Override
    public String ap_getName() {
        return this.name;
    }

    @Override
    public String ap_getImageUrl() {
        return profile_photo_url;
    }

    @Override
    public int ap_getCount() {
        return count;
    }
}
