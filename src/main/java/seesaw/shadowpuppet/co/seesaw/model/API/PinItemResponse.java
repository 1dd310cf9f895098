/*
 * Holds the server's reply to pinning an item: Gson fills the pinned item from pinned_item and the
 * remaining unpinned items from unpinned_items. Its id() returns null, so the response has no
 * identifier of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Response received when pinning an item
 */
public class PinItemResponse extends APIObject {

    /**
     * Pinned item
     */
    @SerializedName("pinned_item")
    public Item pinnedItem;

    /**
     * Updated un-pinned items
     */
    @SerializedName("unpinned_items")
    public APIObjectList<Item> unpinnedItems;

    @Override
    protected String id() {
        return null;
    }
}
