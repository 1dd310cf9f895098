package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * Wraps a single class object and has no identifier of its own.
 */
public class JoinedClassResponse extends APIObject {
    @c_2("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
