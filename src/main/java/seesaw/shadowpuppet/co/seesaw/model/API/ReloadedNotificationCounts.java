/*
 * Carries a refreshed messaging count that Gson reads from messaging_count; id() returns null, so
 * it has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Reloaded notification counts
 */
public class ReloadedNotificationCounts extends APIObject {
    @SerializedName("messaging_count")
    public int messagingCount;

    @Override
    protected String id() {
        return null;
    }
}
