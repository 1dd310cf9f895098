package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationMember;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Field announcement holds the obj_type string, not a nested object.
 */
public class ConversationMessageAnnouncement extends APIObject {
	@c_2("type") public String type;
	@c_2("text") public String text;
	@c_2("item") public Item item;
	@c_2("announcement_id") public String announcementId;
	@c_2("seen_by") public APIObjectList<ConversationMember> seenByList;

	@c_2("class_id") public String classId;
	@c_2("author_id") public String authorId;
	@c_2("obj_type") public String announcement;

	/**
	 * Null id: equals with any other APIObject is false, hashCode is 0.
	 */
	@Override protected String id() {
		return null;
	}

	public boolean hasBeenSeen() {
		// Null or empty seen_by list means not seen.
		return seenByList != null && !seenByList.isEmpty();
	}
}
