/*
 * Dashboard info for a class. It adds the class and feature flags to the inherited settings
 * fields, id() and generateUserInfo.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class ClassDashboardInfoResponse extends DashboardInfoResponse {

    @SerializedName("class")
    public MCClass classObj;

    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;

}
