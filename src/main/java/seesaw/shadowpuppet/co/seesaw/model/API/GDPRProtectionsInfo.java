package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Wraps the data protection flags and has no identifier, so id() returns null.
 */
public class GDPRProtectionsInfo extends APIObject {
    @c_2("data_protections")
    public GDPRDataProtections dataProtections;

    @Override
    public String id() {
        return null;
    }
}
