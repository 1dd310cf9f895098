/*
 * Gson-mapped conversation message that may wrap an announcement: when announcement is non-null,
 * the attachment and text accessors read and write through it instead of the message's own item
 * and text. The cached translation and the edit and translation display flags are transient, so
 * neither Gson nor Java serialization carries them.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class ConversationMessage extends TranslatableApiObject {
	@SerializedName("conversation_id") public String conversationId;
	@SerializedName("author_id") public String authorId;
	/**
	 * Seconds since the epoch as a double; getCreatedDate scales it to milliseconds.
	 */
	@SerializedName("create_date") public double createDate;
	@SerializedName("item") public Item item;
	@SerializedName("text") public String text;
	@SerializedName("obj_type") public String messageType;
	@SerializedName("was_edited") public boolean wasEdited;
	@SerializedName("author") public ConversationMessageAuthor author;

	// Announcements fields
	@SerializedName("announcement") public ConversationMessageAnnouncement announcement;
	@SerializedName("announcement_id") public String announcementId;

	/**
	 * Raw list whose emptiness is the only thing hasBeenSeen checks.
	 */
	@SerializedName("seen_by_ids") public ArrayList seenByList;

	private transient String translatedText;
	public transient boolean isBeingEdited;
	public transient boolean isShowingTranslatedText;

	@Override protected String id() {
		return null;
	}

	public Item getAttachment() {
		return isAnnouncement() ? announcement.item : item;
	}

	public String getCachedTranslatedText() {
		return translatedText;
	}

	public Date getCreatedDate() {
		// Seconds to milliseconds, truncating any fraction of a millisecond: 1.5 gives 1500 ms.
		return new Date((long) (createDate * 1000.0));
	}

	public String getOriginalText() {
		String value = isAnnouncement() ? announcement.text : text;
		// Null text from either source becomes an empty string.
		return value != null ? value : "";
	}

	public boolean hasAttachment() {
		return getAttachment() != null;
	}

	public boolean hasBeenSeen() {
		return seenByList != null && !seenByList.isEmpty();
	}

	public boolean hasCachedTranslation() {
		return !StringUtils.isEmpty(translatedText);
	}

	public boolean isAnnouncement() {
		return announcement != null;
	}

	public void setAttachment(Item item) {
		if (isAnnouncement()) {
			announcement.item = item;
		} else {
			this.item = item;
		}
	}

	public void setTranslatedText(String text) {
		translatedText = text;
	}

	/**
	 * Identity comparison; because id() is null, the inherited hashCode is 0 for every message,
	 * which stays consistent with this.
	 */
	@Override public boolean equals(Object obj) {
		if (obj == null) return false;
		return this == obj;
	}
}
