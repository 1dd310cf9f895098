package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class GCMNotification implements Serializable {
    /**
     * These action types are matched against the authority part of the action URI in
     * generateDeepLinkingUri.
     */
    public static final String VIEW_ITEM_ACTION_TYPE = "view_item";
    public static final String VIEW_ITEM_COMMENTS_ACTION_TYPE = "comments";
    public static final String VIEW_APPROVAL_FEED_ACTION_TYPE = "approvalf";
    public static final String VIEW_CLASS_NOTIFICATIONS_TYPE = "c_nc";
    public static final String VIEW_PARENT_NOTIFICATIONS_TYPE = "p_nc";
    public static final String VIEW_UNAPPROVED_PARENTS_TYPE = "paq";
    public static final String ACCOUNT_SETTINGS_TYPE = "accnt_set";

    /**
     * Only the exact extra "CLASS" gives CLASS; a missing or differently spelled category stays
     * UNKNOWN.
     */
    public enum Category {
        UNKNOWN,
        CLASS
    }

    private String mMessage;
    private String mActionUri;
    private int mBadgeCount;
    private String mNotificationId;

    /**
     * Unseen item counts keyed by child id, parsed from the JSON in the "uic" extra; this stays
     * null when that extra is absent.
     */
    private Map<String, Integer> mUnseenItemCount;

    // Teacher or student stuffs

    private String mClassId = null;

    /**
     * -1 marks a count the message did not carry; the getters turn it into 0.
     */
    private int mNotificationCount = -1;

    // Teacher stuffs

    private int mUnapprovedItemCount = -1;
    private int mUnapprovedParentCount = -1;

    private Category mCategory = Category.UNKNOWN;

    /*
     * PUBLIC
     */

    public GCMNotification(Intent intent) {
        this.mMessage = intent.getStringExtra("message");
        this.mActionUri = intent.getStringExtra("action");
        this.mNotificationId = intent.getStringExtra("id");

        if (intent.hasExtra("uic")) {
            // The TypeToken keeps the generic Map<String, Integer> type, which erasure would
            // otherwise lose, so Gson builds integer values. For example, {"k":2} becomes a map
            // with k → 2.
            Type unseenItemCountType = new TypeToken<Map<String, Integer>>() {
            }.getType();
            mUnseenItemCount = new Gson().fromJson(intent.getStringExtra("uic"), unseenItemCountType);
        }

        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing extra reaches the
            // catch and becomes -1, the same as non-numeric text.
            this.mBadgeCount = Integer.parseInt(intent.getStringExtra("badge_count"));
        } catch (NumberFormatException e) {
            this.mBadgeCount = -1;
        }

        try {
            this.mNotificationCount = Integer.parseInt(intent.getStringExtra("nc"));
        } catch (NumberFormatException e) {
            this.mNotificationCount = -1;
        }

        try {
            this.mUnapprovedItemCount = Integer.parseInt(intent.getStringExtra("ui"));
        } catch (NumberFormatException e) {
            this.mUnapprovedItemCount = -1;
        }

        try {
            this.mUnapprovedParentCount = Integer.parseInt(intent.getStringExtra("up"));
        } catch (NumberFormatException e) {
            this.mUnapprovedParentCount = -1;
        }

        // May be null, in which case the teacher and student getters return null.
        this.mClassId = intent.getStringExtra("c");

        String category = intent.getStringExtra("category");
        // The comparison is case-sensitive, so "class" leaves the category UNKNOWN.
        if (category != null && category.equals("CLASS")) {
            this.mCategory = Category.CLASS;
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    public String getNotificationId() { return mNotificationId; }

    public Category getCategory() {
        return mCategory;
    }

    /**
     * Always returns a new object. A -1 count becomes 0, and the child map is passed as stored,
     * which may be null.
     */
    public ParentNotificationCounts getParentNotificationCounts() {
        ParentNotificationCounts parentNotificationCounts = new ParentNotificationCounts();
        parentNotificationCounts.notificationCount = Math.max(0, mNotificationCount);
        parentNotificationCounts.unseenItemCountByChildId = mUnseenItemCount;

        return parentNotificationCounts;
    }

    /**
     * Returns a map with a single entry keyed by the class id. Example: "nc" missing, "ui" = "4"
     * and "up" missing give {classId: notification 0, unapproved 4, parents 0}.
     */
    public Map<String, TeacherNotificationCount> getTeacherNotificationCounts() {
        if (mClassId == null) {
            return null;
        }

        TeacherNotificationCount teacherNotificationCount = new TeacherNotificationCount();
        teacherNotificationCount.notificationCount = Math.max(0, mNotificationCount);
        teacherNotificationCount.unapprovedItemCount = Math.max(0, mUnapprovedItemCount);
        teacherNotificationCount.unapprovedParentCount = Math.max(0, mUnapprovedParentCount);

        Map<String, TeacherNotificationCount> teacherNotificationCounts = Maps.newHashMap();
        teacherNotificationCounts.put(mClassId, teacherNotificationCount);
        return teacherNotificationCounts;
    }

    public Map<String, StudentNotificationCount> getStudentNotificationCounts() {
        if (mClassId == null) {
            return null;
        }

        StudentNotificationCount studentNotificationCount = new StudentNotificationCount();
        studentNotificationCount.notificationCount = Math.max(0, mNotificationCount);

        Map<String, StudentNotificationCount> studentNotificationCounts = Maps.newHashMap();
        studentNotificationCounts.put(mClassId, studentNotificationCount);
        return studentNotificationCounts;
    }

    public Uri generateDeepLinkingUri() {
        String deepLinkingActionType = null;
        String deepLinkingActionId = null;

        URI actionUrl;
        try {
            actionUrl = new URI(mActionUri);
            deepLinkingActionType = actionUrl.getAuthority();
            deepLinkingActionId = null;

            Map<String, String> queryParams = Utils.getQueryParams(actionUrl);
            if (queryParams.containsKey("id")) {
                deepLinkingActionId = queryParams.get("id");
            }
        } catch (URISyntaxException e) {
            // The type stays null, so the method goes on to return null.
            Log.e("SEESAW-PARENTS", "Unsupported Action URL! " + mActionUri);
        } catch (NullPointerException e) {
        }

        Uri intentUri;
        if (deepLinkingActionType == null) {
            intentUri = null;
        } else {
            List<String> supportedActionTypes = Lists.newArrayList(VIEW_ITEM_ACTION_TYPE, VIEW_ITEM_COMMENTS_ACTION_TYPE, VIEW_APPROVAL_FEED_ACTION_TYPE, VIEW_CLASS_NOTIFICATIONS_TYPE, VIEW_PARENT_NOTIFICATIONS_TYPE, VIEW_UNAPPROVED_PARENTS_TYPE, ACCOUNT_SETTINGS_TYPE);
            if (!supportedActionTypes.contains(deepLinkingActionType)) {
                intentUri = null;
            } else {
                String deepLinkingPath;
                // Most types need an id and drop through to return null without one; parent
                // notifications and account settings do not need one.
                if (deepLinkingActionType.equals(VIEW_ITEM_ACTION_TYPE) && deepLinkingActionId != null) {
                    deepLinkingPath = String.format("app_redirect/item/%s", deepLinkingActionId);
                } else if (deepLinkingActionType.equals(VIEW_ITEM_COMMENTS_ACTION_TYPE) && deepLinkingActionId != null) {
                    deepLinkingPath = String.format("app_redirect/comments/%s", deepLinkingActionId);
                } else if (deepLinkingActionType.equals(VIEW_APPROVAL_FEED_ACTION_TYPE) && deepLinkingActionId != null) {
                    deepLinkingPath = String.format("app_redirect/teacher_settings/unapproved_items/%s", deepLinkingActionId);
                } else if (deepLinkingActionType.equals(VIEW_CLASS_NOTIFICATIONS_TYPE) && deepLinkingActionId != null) {
                    deepLinkingPath = String.format("app_redirect/class_notifications/%s", deepLinkingActionId);
                } else if (deepLinkingActionType.equals(VIEW_PARENT_NOTIFICATIONS_TYPE)) {
                    deepLinkingPath = "app_redirect/parent/notifications";
                } else if (deepLinkingActionType.equals(VIEW_UNAPPROVED_PARENTS_TYPE) && deepLinkingActionId != null) {
                    deepLinkingPath = String.format("app_redirect/teacher_settings/unapproved_parents/%s", deepLinkingActionId);
                } else if (deepLinkingActionType.equals(ACCOUNT_SETTINGS_TYPE)) {
                    deepLinkingPath = "app_redirect/account_settings";
                } else {
                    return null;
                }

                intentUri = Uri.parse("sp://" + deepLinkingPath);
            }
        }

        return intentUri;
    }
}
