package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.Notification;

/**
 * Each subclass reads the same counts field into its own count type, so the subclass chosen
 * decides how counts is parsed.
 */
public class NotificationSectionDataResponse extends SectionDataResponse<Notification> {
    public static class TeacherNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @c_2("counts")
        public TeacherNotificationCount notificationCounts;
    }

    public static class StudentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @c_2("counts")
        public StudentNotificationCount notificationCounts;
    }

    public static class ParentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @c_2("counts")
        public ParentNotificationCounts notificationCounts;
    }
}
