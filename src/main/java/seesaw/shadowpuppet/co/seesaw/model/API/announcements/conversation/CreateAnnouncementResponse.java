package seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Holds the announcement ids returned for families and students.
 */
public class CreateAnnouncementResponse extends APIObject {
	@c_2("family_announcements") public String familyAnnouncementsId;
	@c_2("student_announcements") public String studentAnnouncementsId;

	@Override protected String id() {
		return null;
	}
}
