/*
 * Gson-mapped page of conversation messages, with a flag telling whether more messages exist and
 * the new_last_timestamp value as a double.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class ConversationMessagesResponse extends APIObject {

	@SerializedName("has_more_messages") public boolean hasMoreMessages;
	@SerializedName("new_last_timestamp") public double updatedLastTimestamp;
	@SerializedName("messages") public APIObjectList<ConversationMessage> messagesList;

	@Override protected String id() {
		return null;
	}
}
