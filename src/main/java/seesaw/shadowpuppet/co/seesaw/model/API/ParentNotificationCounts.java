package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ParentNotificationCounts extends APIObject {

    @c_2("total_unseen_item_count")
    public int totalUnseenItemsCount;

    @c_2("notification_count")
    public int notificationCount;

    /**
     * Per-key unseen counts, separate from the overall total. Unboxing the null returned for a
     * missing key throws.
     */
    @c_2("unseen_item_count")
    public Map<String, Integer> unseenItemCountByChildId;

    @Override
    protected String id() {
        return null;
    }
}
