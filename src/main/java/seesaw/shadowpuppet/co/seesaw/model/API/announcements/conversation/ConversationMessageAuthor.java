/*
 * Gson-mapped profile of a message's author: names, photo reference and URL, creation time as a
 * double, and role override flags; id() returns null, so the inherited equals never matches and
 * hashCode is 0.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ConversationMessageAuthor extends APIObject {
	@SerializedName("person_id") public String personId;
	@SerializedName("first_name") public String firstName;
	@SerializedName("last_name") public String lastName;
	@SerializedName("profile_photo") public String profilePhoto;
	@SerializedName("profile_photo_url") public String profilePhotoUrl;
	@SerializedName("create_date") public double createDate;
	@SerializedName("is_parent_override") public boolean isParentOverride;
	@SerializedName("is_teacher_override") public boolean isTeacherOverride;
	@SerializedName("display_name") public String displayName;

	@Override protected String id() {
		return null;
	}
}
