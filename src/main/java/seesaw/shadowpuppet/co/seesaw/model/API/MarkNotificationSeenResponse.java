/*
 * Gson envelope holding ParentNotificationCounts parsed from the "parent_counts" key; id() returns
 * null, so it has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class MarkNotificationSeenResponse extends APIObject {

    @SerializedName("parent_counts")
    public ParentNotificationCounts parentNotificationCounts;

    @Override
    protected String id() {
        return null;
    }
}
