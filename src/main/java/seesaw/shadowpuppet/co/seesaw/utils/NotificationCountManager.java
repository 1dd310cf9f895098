/*
 * Keeps in-memory badge counts per class and per child, and posts refresh events on the app event
 * bus after each change so listeners can update. Counts come from server snapshots through the
 * reset and merge methods, from push notifications through mergeCountsWithNotification, and from
 * approval events this instance receives because its constructor registers it on the bus. Parent
 * data lives in its own count and child map, while teacher and student data share the per-class
 * maps. Only merges from a push notification fill the changed-id lists of the posted event; the
 * other paths post events with default fields. count() sums whichever maps match the current
 * session role.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.GCMNotification;

public class NotificationCountManager {

    /*
     * Events
     */

    public static class NotificationCountManagerDidRefreshEvent {
    }

    /**
     * notificationCountChanged and childUnseenItemCountChanged are filled only when a push
     * notification is merged; in every other case listeners get false and an empty list.
     */
    public static class ParentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public boolean notificationCountChanged = false;
        public List<String> childUnseenItemCountChanged = Lists.newArrayList();
    }

    public static class StudentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public List<String> changedNotificationCountClassIds = Lists.newArrayList();
    }

    /**
     * Both lists are filled only for push-notification merges and hold ids of classes already
     * known whose value changed.
     */
    public static class TeacherNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public List<String> changedNotificationCountClassIds = Lists.newArrayList();
        public List<String> changedUnapprovedItemCountClassId = Lists.newArrayList();
    }

    /*
     * Singleton
     */

    private static NotificationCountManager ourInstance = new NotificationCountManager();

    /**
     * The instance is created eagerly when the class loads, so there is one shared set of counts.
     */
    public static NotificationCountManager getInstance() {
        return ourInstance;
    }

    private int mParentNotificationCount;
    /**
     * Teacher-only count of items waiting for approval, keyed by class id.
     */
    private Map<String, Integer> mUnapprovedCountByClassId;
    /**
     * Teacher-only count of parents waiting for approval, keyed by class id; it is stored and
     * reported but never compared for change events.
     */
    private Map<String, Integer> mPendingParentApprovalByClassId;
    /**
     * Parent-only unseen item count keyed by child id.
     */
    private Map<String, Integer> mUnseenItemCountByChildId;
    /**
     * Per-class notification count, shared by teacher and student sessions.
     */
    private Map<String, Integer> mNotificationCountByClassId;

    private NotificationCountManager() {
        // reset() runs before registration so every map exists before any bus event can reach the
        // handlers below.
        reset();
        AppConfig.getInstance().getEventBus().register(this);
    }

    /**
     * Installs fresh empty maps instead of clearing the old ones and posts no event, so listeners
     * are not told about the reset.
     */
    public void reset() {
        mParentNotificationCount = 0;
        mUnapprovedCountByClassId = new HashMap<String, Integer>();
        mPendingParentApprovalByClassId = new HashMap<String, Integer>();
        mUnseenItemCountByChildId = new HashMap<String, Integer>();
        mNotificationCountByClassId = new HashMap<String, Integer>();
    }

    /*
     * Notification counts map
     */

    public void mergeParentCounts(ParentNotificationCounts parentNotificationCounts) {
        // Server refreshes go through here with fromGCMNotification false, so no changed flags are
        // computed.
        mergeParentCounts(parentNotificationCounts, false);
    }

    private void mergeParentCounts(ParentNotificationCounts parentNotificationCounts, boolean fromGCMNotification) {
        // A null snapshot is ignored entirely, and no event is posted.
        if (parentNotificationCounts != null) {
            ParentNotificationCountDidRefreshEvent event = new ParentNotificationCountDidRefreshEvent();

            if (fromGCMNotification) {
                event.notificationCountChanged = (mParentNotificationCount != parentNotificationCounts.notificationCount);
                // The difference is taken before the stored map is overwritten. Children only on
                // the right are new and children in entriesDiffering changed; children only on the
                // left are not reported. Example: stored {a:1, b:2}, incoming {b:3, c:0} gives the
                // list [c, b], and a is left out.
                MapDifference<String, Integer> difference = Maps.difference(mUnseenItemCountByChildId, parentNotificationCounts.unseenItemCountByChildId);
                event.childUnseenItemCountChanged.addAll(difference.entriesOnlyOnRight().keySet());
                event.childUnseenItemCountChanged.addAll(difference.entriesDiffering().keySet());
            }

            mParentNotificationCount = parentNotificationCounts.notificationCount;
            // Clearing and then copying replaces the whole child map, so children missing from the
            // snapshot are dropped rather than kept.
            mUnseenItemCountByChildId.clear();
            mUnseenItemCountByChildId.putAll(parentNotificationCounts.unseenItemCountByChildId);

            AppConfig.getInstance().getEventBus().post(event);
        }
    }

    /**
     * Empties all three per-class maps before merging, so classes missing from the new snapshot
     * disappear. The merge runs with fromGCMNotification false, so the event it posts lists no
     * changed classes. Parent data is left untouched.
     */
    public void resetTeacherCounts(Map<String, TeacherNotificationCount> teacherNotificationCounts) {
        mUnapprovedCountByClassId.clear();
        mPendingParentApprovalByClassId.clear();
        mNotificationCountByClassId.clear();

        mergeTeacherCounts(teacherNotificationCounts, false);
    }

    /**
     * Inserts or overwrites each class in the input; classes not in the input keep their old
     * values. One event is posted after the whole loop, even for an empty map.
     */
    public void mergeTeacherCounts(Map<String, TeacherNotificationCount> teacherNotificationCounts, boolean fromGCMNotification) {
        TeacherNotificationCountDidRefreshEvent event = new TeacherNotificationCountDidRefreshEvent();

        for (Map.Entry<String, TeacherNotificationCount> classCountMap : teacherNotificationCounts.entrySet()) {
            String classId = classCountMap.getKey();
            TeacherNotificationCount teacherNotificationCount = classCountMap.getValue();

            if (fromGCMNotification) {
                // A class seen for the first time is not reported as changed; only a known class
                // whose stored value differs is listed.
                if (mUnapprovedCountByClassId.containsKey(classId) && mUnapprovedCountByClassId.get(classId) != teacherNotificationCount.unapprovedItemCount) {
                    event.changedUnapprovedItemCountClassId.add(classId);
                }

                if (mNotificationCountByClassId.containsKey(classId) && mNotificationCountByClassId.get(classId) != teacherNotificationCount.notificationCount) {
                    event.changedNotificationCountClassIds.add(classId);
                }
            }

            mUnapprovedCountByClassId.put(classId, teacherNotificationCount.unapprovedItemCount);
            mPendingParentApprovalByClassId.put(classId, teacherNotificationCount.unapprovedParentCount);
            mNotificationCountByClassId.put(classId, teacherNotificationCount.notificationCount);
        }

        AppConfig.getInstance().getEventBus().post(event);
    }

    /**
     * The teacher-only maps are cleared too, so a switch from a teacher to a student account
     * leaves no leftover unapproved or parent-approval counts.
     */
    public void resetStudentCounts(Map<String, StudentNotificationCount> studentNotificationCounts) {
        mUnapprovedCountByClassId.clear();
        mPendingParentApprovalByClassId.clear();
        mNotificationCountByClassId.clear();

        mergeStudentCounts(studentNotificationCounts, false);
    }

    public void mergeStudentCounts(Map<String, StudentNotificationCount> studentNotificationCounts, boolean fromGCMNotification) {
        StudentNotificationCountDidRefreshEvent event = new StudentNotificationCountDidRefreshEvent();

        for (Map.Entry<String, StudentNotificationCount> classCountMap : studentNotificationCounts.entrySet()) {
            String classId = classCountMap.getKey();
            StudentNotificationCount studentNotificationCount = classCountMap.getValue();

            // Same rule as for teachers: a class is reported only if it was already known and its
            // count differs.
            if (fromGCMNotification && mNotificationCountByClassId.containsKey(classId) && mNotificationCountByClassId.get(classId) != studentNotificationCount.notificationCount) {
                event.changedNotificationCountClassIds.add(classId);
            }

            mNotificationCountByClassId.put(classId, studentNotificationCount.notificationCount);
        }

        AppConfig.getInstance().getEventBus().post(event);
    }

    public void mergeCountsWithNotification(GCMNotification notification) {
        // Acts only with a valid session and a CLASS-category message; anything else leaves the
        // counts alone and posts nothing.
        if (Session.getInstance().hasValidSession() && notification.getCategory() == GCMNotification.Category.CLASS) {
            Session session = Session.getInstance();

            // The parent check comes first, so a session reporting more than one role is treated
            // as a parent. The parent getter never returns null, while the teacher and student
            // getters return null when the message had no class id, hence the null checks below.
            if (session.isParentSession()) {
                mergeParentCounts(notification.getParentNotificationCounts(), true);
            } else if (session.isTeacherSession()) {
                Map<String, TeacherNotificationCount> teacherNotificationCounts = notification.getTeacherNotificationCounts();
                if (teacherNotificationCounts != null) {
                    mergeTeacherCounts(teacherNotificationCounts, true);
                }
            } else if (session.isClassroomSingleStudentMode() || session.isStudentSession()) {
                Map<String, StudentNotificationCount> studentNotificationCounts = notification.getStudentNotificationCounts();
                if (studentNotificationCounts != null) {
                    mergeStudentCounts(studentNotificationCounts, true);
                }
            }
        }
    }

    public int badgeCountForClassId(String classId) {
        // Sums the three per-class counts, each 0 when the class is absent. Example: 2 unapproved
        // items, 1 pending parent and no notification entry give 3.
        return badgeCountForUnapprovedItem(classId) + badgeCountForPendingParentApproval(classId) + badgeCountForClassNotifications(classId);
    }

    public int badgeCountForUnapprovedItem(String classId) {
        // The containsKey check makes unknown ids count as 0 instead of unboxing a missing value.
        return mUnapprovedCountByClassId.containsKey(classId) ? mUnapprovedCountByClassId.get(classId) : 0;
    }

    public int badgeCountForPendingParentApproval(String classId) {
        return mPendingParentApprovalByClassId.containsKey(classId) ? mPendingParentApprovalByClassId.get(classId) : 0;
    }

    public int badgeCountForClassNotifications(String classId) {
        return mNotificationCountByClassId.containsKey(classId) ? mNotificationCountByClassId.get(classId) : 0;
    }

    public int badgeCountForUnseenChildItem(String childId) {
        return mUnseenItemCountByChildId.containsKey(childId) ? mUnseenItemCountByChildId.get(childId) : 0;
    }

    public int badgeCountForParentActivityCenter() {
        return mParentNotificationCount;
    }

    /**
     * Sums the maps that belong to the current role. Example, teacher with class A (2 unapproved,
     * 0 parents, 1 notification) and class B (0, 1, 3): the total is 7. A parent gets the
     * activity-center count plus every child's unseen count. Any other session gets 0.
     */
    public int count() {
        int count = 0;

        Session session = Session.getInstance();
        if (session.isParentSession()) {
            count = mParentNotificationCount;

            for (Integer itemCount : mUnseenItemCountByChildId.values()) {
                count += itemCount;
            }
        } else if (session.isTeacherSession()) {
            for (Integer itemCount : mUnapprovedCountByClassId.values()) {
                count += itemCount;
            }

            for (Integer parentApprovalCount : mPendingParentApprovalByClassId.values()) {
                count += parentApprovalCount;
            }

            for (Integer notificationCount : mNotificationCountByClassId.values()) {
                count += notificationCount;
            }
        } else if (session.isStudentSession() || session.isClassroomSingleStudentMode()) {
            for (Integer notificationCount : mNotificationCountByClassId.values()) {
                count += notificationCount;
            }
        }

        return count;
    }

    /*
     * Cleaners
     */

    public void clearUnseenChildItemCount(String childId) {
        // The child is stored with 0 rather than removed, so the key stays known. The posted event
        // carries default fields, so no child is listed as changed.
        mUnseenItemCountByChildId.put(childId, 0);

        AppConfig.getInstance().getEventBus().post(new ParentNotificationCountDidRefreshEvent());
    }

    public void solveOneParentApprovalForClassId(String classId) {
        // Does nothing and posts nothing for an unknown class. The value never goes below 0, so a
        // count of 0 stays 0.
        if (mPendingParentApprovalByClassId.containsKey(classId)) {
            int currentUnapprovedCount = mPendingParentApprovalByClassId.get(classId);
            int updatedUnapprovedCount = Math.max(0, currentUnapprovedCount - 1);
            mPendingParentApprovalByClassId.put(classId, updatedUnapprovedCount);

            AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
        }
    }

    public void updateUnapprovedCount(String classId, int unapprovedCount) {
        // Overwrites or adds the class without any change check.
        mUnapprovedCountByClassId.put(classId, unapprovedCount);

        AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
    }

    /**
     * Floors the count at zero: 3 minus 5 gives 0. An unknown class is left absent and no event is
     * posted.
     */
    private void reduceUnapprovedCount(String classId, int amount) {
        if (mUnapprovedCountByClassId.containsKey(classId)) {
            int currentUnapprovedCount = mUnapprovedCountByClassId.get(classId);
            int updatedUnapprovedCount = Math.max(0, currentUnapprovedCount - amount);
            mUnapprovedCountByClassId.put(classId, updatedUnapprovedCount);

            AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
        }
    }


    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
        // Each approved or sent-back object lowers the class's unapproved count by one.
        reduceUnapprovedCount(event.classId, event.objectIds.size());
    }

    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
        // Only objects that were still unapproved are part of the unapproved count, so deleting an
        // approved one leaves it unchanged.
        if (!event.objectIsApproved) {
            reduceUnapprovedCount(event.classId, 1);
        }
    }
}
