package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PersonSummary extends APIObject implements AbstractPersonSummary {

    @c_2("image_url") public String profileUrl;
    @c_2("name") private String   name;

    /**
     * A summary has no identifier, so id() is always null.
     */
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
