package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Holds one sku string and has no identity.
 */
public class SeesawPlusSkuResponse extends APIObject {

    @c_2("sku")
    public String sku;

    @Override
    protected String id() {
        return null;
    }
}
