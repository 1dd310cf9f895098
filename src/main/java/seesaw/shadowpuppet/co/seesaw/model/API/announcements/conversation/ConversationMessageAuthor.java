package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Author details carried inside a message; createDate is in the same numeric form as the
 * message's.
 */
public class ConversationMessageAuthor extends APIObject {
	@c_2("person_id") public String personId;
	@c_2("first_name") public String firstName;
	@c_2("last_name") public String lastName;
	@c_2("profile_photo") public String profilePhoto;
	@c_2("profile_photo_url") public String profilePhotoUrl;
	@c_2("create_date") public double createDate;
	@c_2("is_parent_override") public boolean isParentOverride;
	@c_2("is_teacher_override") public boolean isTeacherOverride;
	@c_2("display_name") public String displayName;

	/**
	 * No id, so two authors are never equal under APIObject.equals.
	 */
	@Override protected String id() {
		return null;
	}
}
