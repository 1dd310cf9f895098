/*
 * Holds a single SKU string decoded from the sku key; the response has no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SeesawPlusSkuResponse extends APIObject {

    @SerializedName("sku")
    public String sku;

    @Override
    protected String id() {
        return null;
    }
}
