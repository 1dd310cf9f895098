/*
 * FeedObject built from a single Item, which also keeps that item under "item" and marks its
 * "type" as "item".
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class FamilyFeedObject extends FeedObject {

    /**
     * Defaults to "item", so objects built in code carry that type unless it is reassigned.
     */
    @SerializedName("type")
    public String type = "item";

    @SerializedName("item")
    public Item item;

    public FamilyFeedObject(Item item) {
        super(item);
        this.item = item;
    }
}
