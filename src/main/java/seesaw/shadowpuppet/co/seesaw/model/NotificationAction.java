package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class NotificationAction extends APIObject {

    public enum ActionType { UNKNOWN, ALERT, URL }

    @c_2("action_type")
    private String actionTypeString;

    @c_2("url_content")
    public UrlContent urlContent;

    @c_2("alert_content")
    public ServerAlert alertContent;

    public static class UrlContent extends APIObject {

        public enum URLType { EXTERNAL_LINK, UNIVERSAL_LINK }

        @c_2("url")
        public String urlString;

        @c_2("url_type")
        private String urlType;

        /**
         * Only the exact string "UNIVERSAL_LINK" is universal; every other value, lowercase
         * included, is treated as an external link.
         */
        public URLType getURLType() {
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

    /**
     * Server strings carry an "_ACTION" suffix the enum drops. Unmatched values give UNKNOWN, and
     * null throws.
     */
    public ActionType getActionType() {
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
