/*
 * Holds one detail text read from "detail_text"; it carries no identity, so id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class FeedMaxDaysTriggered extends APIObject {

    @SerializedName("detail_text")
    public String maxDaysTriggeredText;


    public FeedMaxDaysTriggered(String maxDaysTriggeredText) {
        this.maxDaysTriggeredText = maxDaysTriggeredText;
    }

    @Override
    protected String id() {
        return null;
    }
}
