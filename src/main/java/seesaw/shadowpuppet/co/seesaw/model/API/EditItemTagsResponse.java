/*
 * Gson-mapped result of editing an item's tags, returning the updated item. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class EditItemTagsResponse extends APIObject {
    @SerializedName("item")
    public Item item;

    @Override
    protected String id() { return null;}
}
