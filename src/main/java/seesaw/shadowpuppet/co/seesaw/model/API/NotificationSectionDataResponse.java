/*
 * Specialises SectionDataResponse for Notification and adds three static subclasses, each reading
 * the same "counts" key into a different counts class. The class a caller deserializes into
 * therefore decides how "counts" is parsed.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.Notification;

public class NotificationSectionDataResponse extends SectionDataResponse<Notification> {
    public static class TeacherNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("counts")
        public TeacherNotificationCount notificationCounts;
    }

    public static class StudentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("counts")
        public StudentNotificationCount notificationCounts;
    }

    public static class ParentNotificationSectionDataResponse extends NotificationSectionDataResponse {
        @SerializedName("counts")
        public ParentNotificationCounts notificationCounts;
    }
}
