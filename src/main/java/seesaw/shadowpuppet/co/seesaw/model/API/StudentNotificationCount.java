package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Class representing the notification counts for a student.
 */
public class StudentNotificationCount extends APIObject {

    /**
     * Number of notifications.
     */
    @SerializedName("notification_count")
    public int notificationCount;

    /**
     * Number of unread messages.
     */
    @SerializedName("message_count")
    public int unreadMessageCount;

    /**
     * Number of assigned prompts awaiting a response.
     */
    @SerializedName("assigned_prompt_count")
    public int awaitingResponsePromptCount;



    /**
     * These counts carry no identifier, so id is null. A count missing from the response stays 0.
     */
    @Override protected String id() {
        return null;
    }

}
