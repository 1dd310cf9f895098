/*
 * Extends DashboardInfoResponse with parent fields: the parent Person, ParentNotificationCounts,
 * GDPR data protections, and a feature flag map whose values Gson leaves untyped as Object.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class ParentDashboardInfoResponse extends DashboardInfoResponse {
    @SerializedName("parent")
    public Person parent;

    @SerializedName("parent_notification_count")
    public ParentNotificationCounts notificationCounts;

    @SerializedName("data_protections")
    public GDPRDataProtections gdprDataProtections;

    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;
}
