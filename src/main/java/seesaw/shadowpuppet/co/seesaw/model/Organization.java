package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Organization extends APIObject {

    @c_2("org_id")
    public String id;

    @c_2("name")
    public String name;

    public Organization() {

    }
    /**
     * The id is read from the "org_id" key.
     */
    @Override
    protected String id() {
        return this.id;
    }

}
