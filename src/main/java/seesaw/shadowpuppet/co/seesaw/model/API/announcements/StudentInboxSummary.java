/*
 * Gson model of a student inbox summary: a string-to-integer map under "counts" and
 * StudentConversationPreviews under "messages"; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class StudentInboxSummary extends APIObject {


    @SerializedName("counts") public Map<String, Integer> count;
    @SerializedName("messages") public StudentConversationPreviews conversationPreviews;

    @Override protected String id() {
        return null;
    }
}
