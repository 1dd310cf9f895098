package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class OrgOrDistrictAPIObject extends APIObject {

    @c_2("object_id")
    public String id;

    @c_2("display_name")
    public String displayName;

    @Override
    public String id() {
        return id;
    }

    /**
     * A district is recognised only by an id starting with "district". A null id throws
     * NullPointerException.
     */
    public boolean isDistrict() {
        return id.startsWith("district");
    }
}
