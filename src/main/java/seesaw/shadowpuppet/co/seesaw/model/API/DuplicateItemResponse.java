/*
 * Gson-mapped result of duplicating an item, holding the new item under "new_obj". id() returns
 * null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class DuplicateItemResponse extends APIObject {
    @SerializedName("new_obj")
    public Item item;

    @Override
    protected String id() { return null;}

}
