package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class ParentDashboardInfoResponse extends DashboardInfoResponse {
    @c_2("parent")
    public Person parent;

    @c_2("parent_notification_count")
    public ParentNotificationCounts notificationCounts;

    @c_2("data_protections")
    public GDPRDataProtections gdprDataProtections;

    /**
     * Flag values stay untyped, so callers must cast each one.
     */
    @c_2("feature_flags")
    public HashMap<String, Object> featureFlags;
}
