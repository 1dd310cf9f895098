/*
 * Gson-mapped calendar items, read from the "items" key into an APIObjectList of Item. id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class CalendarItemsResponse extends APIObject {

    @SerializedName("items")
    public APIObjectList<Item> objects;

    @Override
    protected String id() { return null;}

}
