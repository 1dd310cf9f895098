/*
 * Name and image of a tagged person in an item's people summary, exposed through the
 * AbstractPersonSummary accessors.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

public class ItemPeopleTagSummary implements AbstractPersonSummary {

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("name")
    private String name;

    @Override
    public String ap_getImageUrl() {
        return this.imageUrl;
    }

    @Override
    public String ap_getName() {
        return this.name;
    }
}
