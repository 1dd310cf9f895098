/*
 * Gson model of a text or audio comment on an item, with author, approval state, permissions and
 * an optional attached translation. The three-argument constructor builds a new text comment
 * locally, with a random UUID id and the current time. Identity for equals and id() is the comment
 * id alone.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;

public class Comment extends TranslatableApiObject {

	public enum CommentType {
		Text,
		Audio;
	}

    @SerializedName("text")
    public String text;

	@SerializedName("comment_id")
	public String commentId;

	@SerializedName("author")
	public Person person;

	@SerializedName("type")
	public String commentType;

	@SerializedName("is_approved")
	public boolean isApproved;

	/**
	 * Seconds since the epoch; getCreatedDate turns this into milliseconds, so 12.5 becomes 12500
	 * ms.
	 */
	@SerializedName("create_date")
	public double createDate;

	@SerializedName("audio_url")
	public String audioUrl;

	@SerializedName("audio_duration")
	public double audioDuration;

	@SerializedName("item_id")
	public String itemId;

	@SerializedName("version")
	public String version;

	@SerializedName("item")
	public Item item;

	@SerializedName("is_blog_comment")
	public boolean isBlogComment;

	@SerializedName("permissions")
	public CommentPermissions permissions;

	public transient Translation translation;

	public Comment() {}

	public Comment(String text, Person person, boolean isApproved) {
		commentType = "text";
		commentId = UUID.randomUUID().toString();
		this.text = text;
		this.person = person;
		this.isApproved = isApproved;
		// Integer division drops the fractional second before the value is stored.
		createDate =  System.currentTimeMillis() / 1000;
		permissions = new CommentPermissions();
	}

	@Override
	public String id() {
		return commentId;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Comment) {
			Comment other = (Comment) object;
			return this.commentId.equals(other.commentId);
		} else {
			return false;
		}
	}

	/**
	 * Only the exact string audio gives Audio; any other value gives Text.
	 */
	public CommentType getCommentType() {
		if (commentType.equals("audio"))
			return CommentType.Audio;
		else
			return CommentType.Text;
	}

	public Date getCreatedDate() {
		Double milliseconds = createDate * 1000;
		Date created = new Date(milliseconds.longValue());
		return created;
	}

	/**
	 * Blog comments get a from-blog suffix after the author's display name.
	 */
	public String getAuthorDisplayName() {
		if (isBlogComment) {
			return String.format("%s (from blog)", person.getDisplayName());
		} else {
			return person.getDisplayName();
		}
	}
}
