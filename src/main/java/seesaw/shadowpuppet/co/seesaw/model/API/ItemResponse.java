/*
 * Gson envelope that unwraps the single Item found under the "item" key; id() returns null, so it
 * carries no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class ItemResponse extends APIObject {

    @SerializedName("item")
    public Item item;

    @Override
    protected String id() {
        return null;
    }
}
