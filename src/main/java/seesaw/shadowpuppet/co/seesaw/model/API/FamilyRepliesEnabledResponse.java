/*
 * Gson-mapped response that holds one ConversationMessage read from the "conversation" key; id()
 * returns null, so it carries no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class FamilyRepliesEnabledResponse extends APIObject {
    @SerializedName("conversation")
    ConversationMessage conversation;

    @Override
    protected String id() {
        return null;
    }
}
