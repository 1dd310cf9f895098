package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Wraps the message returned after sending.
 */
public class SendConversationMessageResponse extends APIObject {
	@c_2("message") public ConversationMessage message;

	@Override protected String id() {
		return null;
	}
}
