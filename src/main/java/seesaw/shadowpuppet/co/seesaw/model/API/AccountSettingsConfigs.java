/*
 * Gson-mapped account settings config that tells, for each account field, whether the user may
 * edit it, only view it, or not see it. Each option arrives as a raw string, and the static
 * getOptionType turns it into an OptionType. The remove-children option is private and is read
 * only through getRemoveChildrenOption, which first checks the app build.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

public class AccountSettingsConfigs extends APIObject {
    @SerializedName("display_name")
    public String displayNameOption;

    @SerializedName("first_name")
    public String firstNameOption;

    @SerializedName("last_name")
    public String lastNameOption;

    @SerializedName("email")
    public String emailOption;

    @SerializedName("password")
    public String passwordOption;

    @SerializedName("phone")
    public String phoneOption;

    @SerializedName("icon")
    public String iconOption;

    @SerializedName("remove_children")
    private String removeChildrenOption;

    @SerializedName("push_notifications")
    public String pushNotificationOption;

    @SerializedName("email_notifications")
    public String emailNotificationOption;

    @SerializedName("product_updates")
    public String productUpdatesOption;

    @SerializedName("parent_notification_settings")
    public String parentNotificationOption;

    public enum OptionType {
        READ_ONLY,
        EDITABLE,
        HIDDEN
    }

    /**
     * These are the raw strings that getOptionType matches. The match uses equals, so it is
     * case-sensitive.
     */
    public static String READ_ONLY_OPTION = "readonly";
    public static String EDITABLE_OPTION = "editable";
    public static String HIDDEN_OPTION = "hidden";

    /**
     * A null or unrecognised string falls back to EDITABLE. For example, "hidden" gives HIDDEN,
     * but "Hidden" or "" gives EDITABLE.
     */
    public static OptionType getOptionType(String option) {
        if (option == null) {
            return OptionType.EDITABLE;
        }

        if (option.equals(READ_ONLY_OPTION)) {
            return OptionType.READ_ONLY;
        } else if (option.equals(EDITABLE_OPTION)) {
            return OptionType.EDITABLE;
        } else if (option.equals(HIDDEN_OPTION)) {
            return OptionType.HIDDEN;
        }

        return OptionType.EDITABLE;
    }

    @Override
    protected String id() { return null;}

    /**
     * In the classroom app build the option is always HIDDEN, whatever the server sent. Otherwise
     * the server value is mapped through getOptionType.
     */
    public OptionType getRemoveChildrenOption() {
        if (AppConfig.getInstance().isClassroomApp()) {
            return OptionType.HIDDEN;
        } else {
            return getOptionType(removeChildrenOption);
        }
    }
}
