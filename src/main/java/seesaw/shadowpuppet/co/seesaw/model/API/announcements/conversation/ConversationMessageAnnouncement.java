/*
 * Gson-mapped announcement payload nested inside a ConversationMessage, holding the text and item
 * that the message's accessors prefer when it is present, plus class, author and the members who
 * have seen it.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationMember;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class ConversationMessageAnnouncement extends APIObject {
	@SerializedName("type") public String type;
	@SerializedName("text") public String text;
	@SerializedName("item") public Item item;
	@SerializedName("announcement_id") public String announcementId;
	@SerializedName("seen_by") public APIObjectList<ConversationMember> seenByList;

	@SerializedName("class_id") public String classId;
	@SerializedName("author_id") public String authorId;
	/**
	 * Maps obj_type even though the field is called announcement.
	 */
	@SerializedName("obj_type") public String announcement;

	@Override protected String id() {
		return null;
	}

	/**
	 * True only when the seen_by list exists and has at least one member.
	 */
	public boolean hasBeenSeen() {
		return seenByList != null && !seenByList.isEmpty();
	}
}
