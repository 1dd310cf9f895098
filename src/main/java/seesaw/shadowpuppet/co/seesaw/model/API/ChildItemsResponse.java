/*
 * Gson-mapped feed of a child's items, holding FeedObject entries under "items" and a
 * max-days-triggered marker. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.FeedMaxDaysTriggered;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;

public class ChildItemsResponse extends APIObject {

    @SerializedName("items")
    public APIObjectList<FeedObject> objects;

    /**
     * Filled from "max_days_triggered". It stays null when that key is missing.
     */
    @SerializedName("max_days_triggered")
    public FeedMaxDaysTriggered maxDaysTriggered;

    @Override
    protected String id() { return null;}

}
