/*
 * Gson-mapped counters: a total unseen item count, a notification count, and a map of unseen
 * counts keyed by string; ints default to 0 when their key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ParentNotificationCounts extends APIObject {

    @SerializedName("total_unseen_item_count")
    public int totalUnseenItemsCount;

    @SerializedName("notification_count")
    public int notificationCount;

    @SerializedName("unseen_item_count")
    public Map<String, Integer> unseenItemCountByChildId;

    @Override
    protected String id() {
        return null;
    }
}
