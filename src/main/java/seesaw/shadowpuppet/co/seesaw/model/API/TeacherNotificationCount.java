/*
 * Gson model of four integer counts for a teacher: unread messages, notifications, unapproved
 * parents and unapproved items.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class TeacherNotificationCount extends APIObject  {
    /**
     * Being primitive ints, these hold 0 rather than null when their key is absent.
     */
    @SerializedName("message_count") public int unreadMessageCount;
    @SerializedName("notification_count") public int notificationCount;
    @SerializedName("unapproved_parent_count") public int unapprovedParentCount;
    @SerializedName("unapproved_item_count") public int unapprovedItemCount;

    @Override protected String id() {
        return null;
    }
}
