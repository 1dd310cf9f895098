/*
 * Gson-mapped result of creating an announcement, holding the family and student announcement
 * identifiers as strings; Gson leaves either null when its key is absent.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CreateAnnouncementResponse extends APIObject {
	@SerializedName("family_announcements") public String familyAnnouncementsId;
	@SerializedName("student_announcements") public String studentAnnouncementsId;

	@Override protected String id() {
		return null;
	}
}
