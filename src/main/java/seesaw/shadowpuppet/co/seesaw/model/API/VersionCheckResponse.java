/*
 * Gson model of a version check reply: a raw result string, alert title, message, button title and
 * url. getResult turns the raw string into one of three enum values.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class VersionCheckResponse extends APIObject {
    // Expected values are no, soft, or hard
    @SerializedName("result") public String result;
    @SerializedName("alert_title") public String alertTitle;
    @SerializedName("alert_message") public String alertMessage;
    @SerializedName("alert_update_button_title") public String alertUpdateButtonTitle;
    @SerializedName("url") public String url;

    public enum VersionCheckResult { OK, SOFT_UPDATE, HARD_UPDATE }

    /**
     * "no" gives OK, "soft" gives SOFT_UPDATE and "hard" gives HARD_UPDATE; any other string, such
     * as "maybe", also falls through to HARD_UPDATE.
     */
    public VersionCheckResult getResult() {
        if (result.equals("no")) {
            return VersionCheckResult.OK;
        } else if (result.equals("soft")) {
            return VersionCheckResult.SOFT_UPDATE;
        } else if (result.equals("hard")) {
            return VersionCheckResult.HARD_UPDATE;
        } else {
            return VersionCheckResult.HARD_UPDATE;
        }
    }

    @Override protected String id() {
        return null;
    }

}
