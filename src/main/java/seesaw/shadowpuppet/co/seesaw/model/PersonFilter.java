package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * A filter entry shown like a person; ap_getCount returns the count sent by the server.
 */
public class PersonFilter extends APIObject implements AbstractPerson {
    @c_2("id")                  public String   id;
    @c_2("name")                public String   name;
    @c_2("profile_photo_url")   public String   profile_photo_url;
    @c_2("count")               public int      count;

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
