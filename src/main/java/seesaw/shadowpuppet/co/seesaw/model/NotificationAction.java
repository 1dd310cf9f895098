/*
 * Describes what acting on a notification does. The action-type string selects URL, ALERT or
 * UNKNOWN, and the matching payload is urlContent or alertContent. Within urlContent, the url-type
 * string selects a universal or an external link.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class NotificationAction extends APIObject {

    public enum ActionType { UNKNOWN, ALERT, URL }

    @SerializedName("action_type")
    private String actionTypeString;

    @SerializedName("url_content")
    public UrlContent urlContent;

    @SerializedName("alert_content")
    public ServerAlert alertContent;

    public static class UrlContent extends APIObject {

        public enum URLType { EXTERNAL_LINK, UNIVERSAL_LINK }

        @SerializedName("url")
        public String urlString;

        @SerializedName("url_type")
        private String urlType;

        public URLType getURLType() {
            // Any value other than exactly "UNIVERSAL_LINK" is treated as an external link; a null
            // url type throws.
            if (urlType.equals("UNIVERSAL_LINK")) {
                return URLType.UNIVERSAL_LINK;
            } else {
                return URLType.EXTERNAL_LINK;
            }
        }

        @Override
        protected String id() {
            return null;
        }
    }

    public ActionType getActionType() {
        // Server names carry an "_ACTION" suffix that the enum drops. Any other string is UNKNOWN,
        // and a null string throws.
        if (actionTypeString.equals("URL_ACTION")) {
            return ActionType.URL;
        } else if (actionTypeString.equals("ALERT_ACTION")) {
            return ActionType.ALERT;
        } else {
            return ActionType.UNKNOWN;
        }
    }

    @Override
    protected String id() {
        return null;
    }
}
