package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

/**
 * Wraps the plus info object and has no identifier of its own.
 */
public class PlusInfoResponse extends APIObject {
    @c_2("plus_info")
    public PlusInfo plusInfo;

    @Override
    protected String id() {
        return null;
    }
}
