/*
 * Gson-mapped family main feed. Unlike ChildItemsResponse, its "items" are plain Item objects
 * rather than FeedObject, and it also carries a max-days-triggered marker.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.FeedMaxDaysTriggered;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class FamilyMainFeedResponse extends APIObject {

    @SerializedName("items")
    public APIObjectList<Item> objects;

    @SerializedName("max_days_triggered")
    public FeedMaxDaysTriggered maxDaysTriggered;

    @Override
    protected String id() { return null;}

}
