/*
 * API model holding a prompt count limit read from max_count, whose field starts at
 * Integer.MAX_VALUE, and with no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptLimits extends APIObject {

    @SerializedName("max_count")
    public int maxCount = Integer.MAX_VALUE;

    @Override
    public String id() {
        return null;
    }
}
