package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

/**
 * One page of conversation messages; hasMoreMessages tells whether another request is needed.
 */
public class ConversationMessagesResponse extends APIObject {

	@c_2("has_more_messages") public boolean hasMoreMessages;
	@c_2("new_last_timestamp") public double updatedLastTimestamp;
	@c_2("messages") public APIObjectList<ConversationMessage> messagesList;

	@Override protected String id() {
		return null;
	}
}
