/*
 * Adds the student, per-key notification counts and feature flags to the dashboard data decoded by
 * the parent response class.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class StudentDashboardInfoResponse extends DashboardInfoResponse{
    @SerializedName("student")
    public Person student;

    @SerializedName("student_notification_count")
    public Map<String, StudentNotificationCount> counts;

    /**
     * Values are untyped Objects, as Gson decodes them.
     */
    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;
}
