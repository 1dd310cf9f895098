/*
 * Gson model of a teacher's dashboard response that adds fields to DashboardInfoResponse. It holds
 * a raw feature flag map, the prompt library audiences, per-key notification counts, the teacher's
 * Person, plus info and feature access, and data protections. id() returns null, so the response
 * has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

/**
 * Class representing the dashboard info response for a teacher
 */
public class TeacherDashboardInfoResponse extends DashboardInfoResponse {

    // Feature Flag object
    @SerializedName("feature_flags") public HashMap<String, Object> featureFlags;

    // Prompt user info
    @SerializedName("writable_prompt_library_audiences") public APIObjectList<String> promptLibraryAudiences;

    /**
     * Each key of the "teacher_notification_count" JSON object maps to one
     * TeacherNotificationCount of message, notification and approval counts.
     */
    @SerializedName("teacher_notification_count") public Map<String, TeacherNotificationCount> counts;

    @SerializedName("teacher") public Person teacher;

    @SerializedName("plus_info") public PlusInfo plusInfo;

    @SerializedName("plus_features_access") public PlusFeatureAccess plusFeatureAccess;

    @SerializedName("data_protections") public GDPRDataProtections gdprDataProtections;

    @Override protected String id() {
        return null;
    }
}
