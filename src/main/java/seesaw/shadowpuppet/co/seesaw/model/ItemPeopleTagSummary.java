package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

/**
 * Exposes the name and image url read from the API through the AbstractPersonSummary accessors.
 */
public class ItemPeopleTagSummary implements AbstractPersonSummary {

    @c_2("image_url")
    public String imageUrl;

    @c_2("name")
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
