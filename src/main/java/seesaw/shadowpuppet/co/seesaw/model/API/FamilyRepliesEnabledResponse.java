package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Holds one conversation message and has no identifier of its own, so id() returns null.
 */
public class FamilyRepliesEnabledResponse extends APIObject {
    @c_2("conversation")
    ConversationMessage conversation;

    @Override
    protected String id() {
        return null;
    }
}
