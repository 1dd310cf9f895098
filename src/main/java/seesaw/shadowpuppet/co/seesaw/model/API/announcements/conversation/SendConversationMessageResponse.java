/*
 * Gson-mapped reply to sending a message, wrapping the resulting ConversationMessage under the
 * message key.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SendConversationMessageResponse extends APIObject {
	@SerializedName("message") public ConversationMessage message;

	@Override protected String id() {
		return null;
	}
}
