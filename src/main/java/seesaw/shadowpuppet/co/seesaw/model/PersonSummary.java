/*
 * Carries only a name and an image URL and exposes them through AbstractPersonSummary. It has no
 * identifier, so id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PersonSummary extends APIObject implements AbstractPersonSummary {

    @SerializedName("image_url") public String profileUrl;
    @SerializedName("name") private String   name;

    @Override
    protected String id() {
        return null;
    }

    @Override
    public String ap_getName() {
        return name;
    }

    @Override
    public String ap_getImageUrl() {
        return profileUrl;
    }
}
