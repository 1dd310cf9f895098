/*
 * Gson-mapped base dashboard info holding account settings configs, object creation limits and a
 * feature button. ClassDashboardInfoResponse extends it. generateUserInfo copies two of these
 * fields into a session user-info object.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class DashboardInfoResponse extends APIObject {

    @SerializedName("account_settings_config")
    public AccountSettingsConfigs accountSettingsConfigs;

    @SerializedName("object_creation_limits")
    public ObjectCreationLimits objectCreationLimits;

    @SerializedName("feature_button")
    public FeatureButton featureButton;

    /**
     * Builds a new Session.UserInfo holding the same settings-config and creation-limit
     * references. featureButton is not carried over.
     */
    public Session.UserInfo generateUserInfo() {
        Session.UserInfo userInfo = new Session.UserInfo();
        userInfo.accountSettingsConfigs = accountSettingsConfigs;
        userInfo.objectCreationLimits = objectCreationLimits;
        return userInfo;
    }

    @Override
    protected String id() { return null;}
}
