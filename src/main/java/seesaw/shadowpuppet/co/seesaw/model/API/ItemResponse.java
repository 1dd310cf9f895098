package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Wraps a single item and has no identifier of its own, so id() returns null.
 */
public class ItemResponse extends APIObject {

    @c_2("item")
    public Item item;

    @Override
    protected String id() {
        return null;
    }
}
