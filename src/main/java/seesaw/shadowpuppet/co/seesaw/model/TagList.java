package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * A named group of tags. The name becomes a section heading when it is not blank.
 */
public class TagList extends APIObject {

    @c_2("name")
    public String name;

    @c_2("tags")
    public APIObjectList<Tag> tags;

    @Override
    protected String id() {
        return null;
    }
}
