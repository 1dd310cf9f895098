/*
 * Holds one person's record as filled in by Gson from the JSON keys in each @SerializedName, and
 * derives display values from those raw fields. Notification settings arrive as strings and are
 * mapped to ParentNotificationSetting on every read. getDisplayName builds a name from
 * displayName, firstName and lastName, and the AbstractPerson methods reuse it. Class and child
 * lists may be absent, so each accessor checks for null before filtering or sorting. Equality uses
 * only personId, while PersonComparator orders by the raw displayName field.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;

public class Person extends APIObject implements AbstractPerson {

    // APIObject Properties
    @SerializedName("person_id")                public String                                       personId;
    /**
     * isInOrganization only tests this for null, so an empty id still counts as being in an
     * organization.
     */
    @SerializedName("org_id")                   public String                                       organizationId;
    @SerializedName("org_person_id")            public String                                       organizationPersonId;
    @SerializedName("first_name")               public String                                       firstName;
    @SerializedName("last_name")                public String                                       lastName;
    @SerializedName("account_type")             public String                                       accountType;
    /**
     * Private so that reads go through getDisplayName and its fallbacks; PersonComparator is the
     * one place that reads it directly.
     */
    @SerializedName("display_name")             private String                                      displayName;
    @SerializedName("email")                    public String                                       email;
    @SerializedName("mobile_number")            public String                                       mobileNumber;
    @SerializedName("children")                 public APIObjectList<Person>                        childrenList;
    @SerializedName("attends")                  public APIObjectList<MCClass>                       attendClassList;
    @SerializedName("teaches")                  public APIObjectList<MCClass>                       teachClassList;
    @SerializedName("parents")                  public APIObjectList<Person>                        parentList;
    /**
     * Read and written only through getFamilyChildrenList and setFamilyChildrenList.
     */
    @SerializedName("children_family")          private APIObjectList<Child>                        familyChildrenList;
    @SerializedName("push_notification_enabled")public boolean                                      pushNotificationEnabled;
    @SerializedName("email_notification_enabled") public boolean                                    emailNotificationEnabled;
    @SerializedName("marketing_emails_enabled") public boolean                                      marketingEmailsEnabled;
    @SerializedName("sms_notification_enabled") public boolean                                      smsNotificationEnabled;
    /**
     * Kept as the raw server strings; getParentEmailNotificationSetting and
     * getParentPushNotificationSetting turn them into enum values each time they are called.
     */
    @SerializedName("parent_email_notification_setting") public String                              parentEmailNotificationSettingString;
    @SerializedName("parent_push_notification_setting") public String                               parentPushNotificationSettingString;
    @SerializedName("conversation")             public ThreadPreview                                conversationPreview;
    @SerializedName("profile_photo_url")        public String                                       profilePhotoUrl;
    @SerializedName("is_sample_student")        public boolean                                      isSampleStudent;
    @SerializedName("is_home_learning_session") public boolean                                      isHomeLearningSession;
    /**
     * May be missing from the JSON; getAppTheme replaces null with a default instance.
     */
    @SerializedName("theme")                    private AppTheme                                    appTheme;

    /**
     * True for ALL or DAILY. NEVER and any unrecognized string give false, because the getter maps
     * unknown strings to NEVER; the string is parsed again for each comparison.
     */
    public boolean canReceiveParentPushNotifications() {
        return this.getParentPushNotificationSetting() == ParentNotificationSetting.ALL  || this.getParentPushNotificationSetting() == ParentNotificationSetting.DAILY;
    }

    public enum ParentNotificationSetting { ALL, NEVER, DAILY}
    /**
     * The match is exact and case-sensitive, so "all" or "" becomes NEVER. The field must be
     * non-null because equals is called on it.
     */
    public ParentNotificationSetting getParentEmailNotificationSetting() {
        if (parentEmailNotificationSettingString.equals("ALL")) {
            return ParentNotificationSetting.ALL;
        } else if (parentEmailNotificationSettingString.equals("NEVER")) {
            return ParentNotificationSetting.NEVER;
        } else if (parentEmailNotificationSettingString.equals("DAILY")) {
            return ParentNotificationSetting.DAILY;
        } else {
            return ParentNotificationSetting.NEVER;
        }
    }

    /**
     * Reverse of the two getters, turning a setting back into the string the server uses; for
     * example DAILY gives "DAILY". Each of the three constants has its own case.
     */
    public static String getParentNotificationServerString(ParentNotificationSetting parentNotificationSetting) {
        switch (parentNotificationSetting) {
            case ALL:
                return "ALL";
            case DAILY:
                return "DAILY";
            case NEVER:
                return "NEVER";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Same mapping as the email setting: exact case-sensitive match, and any other string becomes
     * NEVER.
     */
    public ParentNotificationSetting getParentPushNotificationSetting() {
        if (parentPushNotificationSettingString.equals("ALL")) {
            return ParentNotificationSetting.ALL;
        } else if (parentPushNotificationSettingString.equals("NEVER")) {
            return ParentNotificationSetting.NEVER;
        } else if (parentPushNotificationSettingString.equals("DAILY")) {
            return ParentNotificationSetting.DAILY;
        } else {
            return ParentNotificationSetting.NEVER;
        }
    }

    /**
     * Exact, case-sensitive comparison of accountType with a fixed lowercase string; accountType
     * must be non-null.
     */
    public boolean isAccountManagedBySeesaw() {
        return this.accountType.equals("seesaw");
    }

    public enum DisplayNameStyle {
        ORIGINAL,
        FIRST_LAST,
        FIRST_LAST_INITIAL
    }

    /*
    * Get the Name with an -optional- style.
     */
    public String getDisplayName(Person.DisplayNameStyle style) {
        // If ORIGINAL is asked for but no display name was sent, the name is built from first and
        // last names instead. This is what lets getDisplayName() and ap_getName return a name when
        // displayName is null.
        if (style == Person.DisplayNameStyle.ORIGINAL && this.displayName == null) {
            style = Person.DisplayNameStyle.FIRST_LAST;
        }

        switch (style) {
            case ORIGINAL:
                return this.displayName;
            case FIRST_LAST: {
                // With firstName "Ana" and lastName "Ruiz" this gives "Ana Ruiz"; null or empty
                // parts are skipped, so only "Ana" gives "Ana".
                List<String> names = new LinkedList<>();
                if (this.firstName != null && this.firstName.length() > 0) {
                    names.add(this.firstName);
                }
                if (this.lastName != null && this.lastName.length() > 0) {
                    names.add(this.lastName);
                }

                if (names.size() > 0) {
                    return Joiner.on(" ").join(names);
                } else {
                    // Falls back to displayName, which may itself be null when every name field is
                    // missing.
                    return this.displayName;
                }
            }
            case FIRST_LAST_INITIAL: {
                List<String> names = new LinkedList<>();
                if (this.firstName != null && this.firstName.length() > 0) {
                    names.add(this.firstName);
                }
                if (this.lastName != null && this.lastName.length() > 0) {
                    // Keeps only the first character of the last name, so "Ana" and "Ruiz" give
                    // "Ana R". The length check above keeps substring in range.
                    names.add(this.lastName.substring(0, 1));
                }

                if (names.size() > 0) {
                    return Joiner.on(" ").join(names);
                } else {
                    return this.displayName;
                }
            }
        }

        // Each enum case returns inside the switch, but a switch statement does not count as
        // exhaustive for the compiler, so a trailing return is required.
        return "";
    }

    /**
     * Orders people by display name, ignoring case, so "bob" sorts before "Carl". It reads the raw
     * field rather than getDisplayName, so both people must have a non-null displayName.
     */
    public static class PersonComparator implements Comparator<Person> {

        @Override
        public int compare(Person left, Person right) {
            return left.displayName.compareToIgnoreCase(right.displayName);
        }
    }

    /**
     * Sets only the id and leaves every other field at its default. Because equals compares only
     * personId, this bare instance equals a fully loaded Person with the same id.
     */
    public static Person newInstance(String person_id) {
        Person p = new Person();
        p.personId = person_id;
        return p;
    }

    /**
     * False for both null and empty strings.
     */
    public boolean hasPhoneNumber() {
        return this.mobileNumber != null && this.mobileNumber.length() > 0;
    }

    public boolean isInOrganization() {
        return this.organizationId != null;
    }

    @Override
    public String id() {
        return this.personId;
    }

    /* AbstractPerson */

    @Override
    public String ap_getId() {
        return this.personId;
    }

    @Override
    public String ap_getName() {
        // Goes through ORIGINAL with its fallback to first and last names.
        return getDisplayName();
    }

    @Override
    public String ap_getImageUrl() {
        return this.profilePhotoUrl;
    }

    @Override
    public int ap_getCount() {
        // A fixed -1, where PersonFilter returns its deserialized count.
        return -1;
    }

    /* Public */
    public boolean isTeachingClass(final String class_id) {
        if (this.teachClassList == null) {
            return false;
        }
        // Guava's filter returns a view, and size() walks the whole list with no early exit. Ids
        // are matched ignoring case, so "ABC" matches "abc".
        return com.google.common.collect.Collections2.filter(this.teachClassList.objects, new Predicate<MCClass>() {
            @Override
            public boolean apply(MCClass classObject) {
                return classObject.id().equalsIgnoreCase(class_id);
            }
        }).size() > 0;
    }

    public boolean isAttendingClass(final String class_id) {
        if (this.attendClassList == null) {
            return false;
        }
        return com.google.common.collect.Collections2.filter(this.attendClassList.objects, new Predicate<MCClass>() {
            @Override
            public boolean apply(MCClass classObject) {
                return classObject.id().equalsIgnoreCase(class_id);
            }
        }).size() > 0;
    }

    /**
     * A missing list gives a new empty list, so callers can iterate without a null check.
     * Otherwise the list sorts itself with MCClass.ClassComparator.
     */
    public List<MCClass> getSortedAttendClassList() {
        if (this.attendClassList == null) {
            return new LinkedList<>();
        }

        return this.attendClassList.sortedObjects(new MCClass.ClassComparator());
    }

    public List<MCClass> getSortedTeachClassList() {
        if (this.teachClassList == null) {
            return new LinkedList<>();
        }

        return this.teachClassList.sortedObjects(new MCClass.ClassComparator());
    }

    public List<Person> getSortedChildList() {
        if (this.childrenList == null) {
            return new LinkedList<>();
        }

        // Children are ordered by PersonComparator, which means each child needs a non-null
        // displayName.
        return this.childrenList.sortedObjects(new Person.PersonComparator());
    }

    public AppTheme getAppTheme() {
        // The default theme is stored, so later calls return the same instance and changes made to
        // it are kept.
        if (this.appTheme == null) {
            this.appTheme = new AppTheme();
        }
        return this.appTheme;
    }

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    @Override
    public boolean equals(Object o) {
        // Any non-Person, including null, is unequal.
        if (o instanceof Person == false) {
            return false;
        }

        Person p = (Person)o;
        // Identity rests on personId alone, and this object's personId must be non-null.
        return this.personId.equals(p.personId);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFamilyChildrenList(APIObjectList<Child> familyChildrenList) {
        this.familyChildrenList = familyChildrenList;
    }

    public APIObjectList<Child> getFamilyChildrenList() {
        return this.familyChildrenList;
    }

    public String getDisplayName() {
        return getDisplayName(Person.DisplayNameStyle.ORIGINAL);
    }
}
