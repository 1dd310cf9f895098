package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Adds the student, notification counts keyed by string, and feature flags with untyped values to
 * the DashboardInfoResponse fields.
 */
public class StudentDashboardInfoResponse extends DashboardInfoResponse{
    @c_2("student")
    public Person student;

    @c_2("student_notification_count")
    public Map<String, StudentNotificationCount> counts;

    @c_2("feature_flags")
    public HashMap<String, Object> featureFlags;
}
