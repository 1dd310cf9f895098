package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.PersonFilter;

public class PersonFilterResponse extends APIObject {

    @c_2("students")
    public APIObjectList<PersonFilter> students;

    /**
     * itemCount comes from the response and is not derived from the students list.
     */
    @c_2("item_count")
    public int itemCount;

    @Override
    protected String id() {
        return null;
    }
}
