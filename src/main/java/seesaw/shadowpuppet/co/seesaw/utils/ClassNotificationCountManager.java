/*
 * Keeps per-class badge counts in five maps keyed by class id: unapproved items, pending parent
 * approvals, unseen notifications, unread conversation messages and awaiting-response prompts. The
 * single shared instance is registered on the app event bus. Counts arrive in three ways: bulk
 * reset or merge of teacher or student count maps, class-category FCM notifications, and
 * incremental updates from callers and approval events. Nearly every change posts an event on the
 * same bus, so listeners can read the new values back through the badge getters. The session role
 * decides which maps are merged and which are summed by count().
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Log;

import com.google.common.eventbus.Subscribe;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

public class ClassNotificationCountManager extends AbstractNotificationCountManager{

    /**
     * Posted after teacher counts change. The lists hold the class ids whose stored value differed
     * from the incoming one. They stay empty when merging without comparison and when the event
     * comes from the reduce or update paths.
     */
    public static class TeacherNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public List<String> changedNotificationCountClassIds = Lists.newArrayList();
        public List<String> changedUnapprovedItemCountClassId = Lists.newArrayList();
        public List<String> changeUnreadMessageItemCountClassId = Lists.newArrayList();
    }

    /**
     * Student counterpart of the teacher event. It tracks changes to notification, unread message
     * and awaiting-response prompt counts, and leaves out the approval counts.
     */
    public static class StudentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public List<String> changedNotificationCountClassIds = Lists.newArrayList();
        public List<String> changeUnreadMessageItemCountClassId = Lists.newArrayList();
        public List<String> changeAwaitingResponsePromptCountClassId = Lists.newArrayList();
    }
    /**
     * Carries the awaiting-response prompt count of one class. It is posted only when that class
     * already has an entry in the prompt map.
     */
    public static class AwaitingResponsePromptsTabCountChangeEvent {

        private final int mCount;

        protected AwaitingResponsePromptsTabCountChangeEvent(int count) {
            mCount = count;
        }
        public int getCount() {
            return mCount;
        }
    }

    /**
     * Fields: the unapproved and pending-parent maps are filled only on the teacher path, and the
     * awaiting-prompt map only on the student path. The notification and unread maps are used by
     * both roles.
     */
    private static final String LOG_TAG = ClassNotificationCountManager.class.getSimpleName();
    private Map<String, Integer> mUnapprovedCountByClassId;
    private Map<String, Integer> mPendingParentApprovalByClassId;
    private Map<String, Integer> mNotificationCountByClassId;
    private Map<String, Integer> mAwaitingResponsePromptsCountByClassId;
    /**
     * Marked volatile, but updateTotalUnseenNotificationsCount reads it and then writes it in
     * separate steps.
     */
    private volatile int mTotalUnseenNotificationsCount;
    /**
     * Created eagerly when the class loads, so the constructor's bus registration is already in
     * place before the first getInstance call.
     */
    private static ClassNotificationCountManager ourInstance = new ClassNotificationCountManager();

    public static ClassNotificationCountManager getInstance() {
        return ourInstance;
    }

    /**
     * reset() must run before register(): once registered, the subscriber methods can be called
     * and they dereference the maps.
     */
    protected ClassNotificationCountManager() {
        reset();
        AppConfig.getInstance().getEventBus().register(this);
    }

    /**
     * If the class has no entry, no event is posted; the listener gets no event rather than a
     * zero.
     */
    private void pushOnAwaitingResponsePromptsBadgeCountChangeEvent(String classId) {
        if (mAwaitingResponsePromptsCountByClassId.containsKey(classId)) {
            AppConfig.getInstance().getEventBus().post(new AwaitingResponsePromptsTabCountChangeEvent(mAwaitingResponsePromptsCountByClassId.get(classId)));
        }
    }

    private Map<String, Integer> mUnreadMessageCountByClassId;

    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
        // One approve or send-back batch lowers the unapproved count by the number of object ids.
        // For example, a stored 5 with 3 ids becomes 2.
        reduceUnapprovedCount(event.classId, event.objectIds.size());
    }

    /**
     * An unknown class is ignored, so no entry is created. The result is clamped at zero: a stored
     * 2 minus 5 gives 0, not -3.
     */
    private void reduceUnapprovedCount(String classId, int count) {
        if (!mUnapprovedCountByClassId.containsKey(classId)) {
            return;
        }
        int currentCount = mUnapprovedCountByClassId.get(classId);
        currentCount = Math.max(0, currentCount - count);
        mUnapprovedCountByClassId.put(classId, currentCount);
        // The event is posted with empty change lists, so listeners cannot tell from it which
        // class changed.
        AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
    }

    /**
     * Adds one to the class's unread conversation count. A class with no entry starts from 0, so
     * the first call stores 1; a stored 3 becomes 4. The new count is returned. With reset true,
     * the badge events and an inbox refresh request are also posted.
     */
    public int addCountToConversationCountMap(String classId,boolean reset) {
        int conversationCount = 1;
        if (mUnreadMessageCountByClassId != null && mUnreadMessageCountByClassId.containsKey(classId))
            conversationCount += mUnreadMessageCountByClassId.get(classId);
        mUnreadMessageCountByClassId.put(classId, conversationCount);
        if (reset) {
            pushOnBadgeCountUpdateEventsForClassId(classId);
            pushRequestRefreshInboxEvent();
        }
        return conversationCount;
    }

    /**
     * Lowers the pending parent approval count by one, with a floor of zero. Classes with no entry
     * are ignored.
     */
    public void approveOneParentForClassId(String classId) {
        if (!mPendingParentApprovalByClassId.containsKey(classId)) {
            return;
        }
        int currentCount = mPendingParentApprovalByClassId.get(classId);
        currentCount = Math.max(0, currentCount - 1);
        mPendingParentApprovalByClassId.put(classId, currentCount);
        AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
    }

    public int badgeCountForAwaitingResponsePrompt(String classId) {
        return badgeCountForMapAtKey(mAwaitingResponsePromptsCountByClassId, classId);
    }

    /**
     * Sums all five categories for the class whatever the session role. Each term reads one map
     * through badgeCountForMapAtKey.
     */
    public int badgeCountForClassId(String classId) {
        return badgeCountForUnapprovedItem(classId) + badgeCountForPendingParentApproval(classId) + badgeCountForClassNotifications(classId) + badgeCountForConversations(classId) + badgeCountForAwaitingResponsePrompt(classId);
    }

    public int badgeCountForClassNotifications(String classId) {
        return badgeCountForMapAtKey(mNotificationCountByClassId,classId);
    }

    public int badgeCountForConversations(String classId) {
        return badgeCountForMapAtKey(mUnreadMessageCountByClassId,classId);
    }

    public int badgeCountForPendingParentApproval(String classId) {
        return badgeCountForMapAtKey(mPendingParentApprovalByClassId, classId);
    }

    public int badgeCountForUnapprovedItem(String classId) {
        return badgeCountForMapAtKey(mUnapprovedCountByClassId,classId);
    }

    /**
     * Only a class that is already tracked is zeroed and triggers the inbox and
     * unseen-notification events. For an untracked class the method does nothing.
     */
    public void clearNotificationsCountForClass(String classId) {
        if (mNotificationCountByClassId.containsKey(classId)) {
            mNotificationCountByClassId.put(classId, 0);
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnseenNotificationsCountChanged();
        }
    }

    @Override
    public int count() {
        Session session = Session.getInstance();
        int count = 0;
        if (session.isTeacherSession()) {
            for (Integer value : mUnapprovedCountByClassId.values()) {
                count += value;
            }
            for (Integer value : mPendingParentApprovalByClassId.values()) {
                count += value;
            }
            for (Integer value : mNotificationCountByClassId.values()) {
                count += value;
            }
            for (Integer value : mUnreadMessageCountByClassId.values()) {
                count += value;
            }
        } else if (session.isStudentSession() || session.isClassroomSingleStudentMode()) {
            for (Integer value : mNotificationCountByClassId.values()) {
                count += value;
            }
            for (Integer value : mUnreadMessageCountByClassId.values()) {
                count += value;
            }
            for (Integer value : mAwaitingResponsePromptsCountByClassId.values()) {
                count += value;
            }
        }
        return count;
    }

    /**
     * Student-only: a teacher session throws AssertionError. The guid parameter is used as the
     * class key. The count drops by one with a floor of zero, and the change event is posted only
     * if the key exists.
     */
    public void decrementAwaitingResponsePromptNotificationCount(String guid) {
        if(Session.getInstance().isTeacherSession()) {
            throw new AssertionError("Only call on decrementAwaitingResponsePromptNotificationCount for student sessions");
        }

        if (mAwaitingResponsePromptsCountByClassId == null) {
            return;
        }

        if(mAwaitingResponsePromptsCountByClassId.containsKey(guid)) {
            int value = mAwaitingResponsePromptsCountByClassId.get(guid);

            value = Math.max(value - 1, 0);
            mAwaitingResponsePromptsCountByClassId.put(guid, value);
        }

        pushOnAwaitingResponsePromptsBadgeCountChangeEvent(guid);
    }

    /**
     * The inbox tab badge is that class's unread conversation count plus its unseen notification
     * count.
     */
    public int getBadgeCountForInboxTab(String classId) {
        int unreadConversationCountForClass = getUnreadConversationCountForClass(classId);
        int unseenNotificationsCountForClass = getUnseenNotificationsCountForClass(classId);
        return unreadConversationCountForClass + unseenNotificationsCountForClass;
    }

    public int getUnreadConversationCountForClass(String classId) {
        return badgeCountForMapAtKey(mUnreadMessageCountByClassId,classId);
    }

    /**
     * Reads the notification map directly and returns 0 when the class is absent.
     */
    public int getUnseenNotificationsCountForClass(String classId) {
        return mNotificationCountByClassId.containsKey(classId) ? mNotificationCountByClassId.get(classId) : 0;
    }

    @Override
    public int getHomeTabBadgeCount() {
        return 0;
    }

    @Override
    public void mergeCountsWithNotification(FCMNotification notification) {
        if (!Session.getInstance().hasValidSession()) {
            return;
        }

        if (notification.getCategory() != FCMNotification.Category.CLASS) {
            return;
        }

        Session session = Session.getInstance();
        if (session.isTeacherSession()) {
            Map<String, TeacherNotificationCount> teacherCountMap = notification.getTeacherNotificationCounts();
            if (teacherCountMap != null) {
                mergeTeacherCounts(teacherCountMap, true);
            }
        } else if (session.isClassroomSingleStudentMode() || session.isStudentSession()) {
            Map<String, StudentNotificationCount> studentCountMap = notification.getStudentNotificationCounts();
            if (studentCountMap != null) {
                mergeStudentCounts(studentCountMap, true);
            }
        }
    }

    /**
     * When compareCounts is set, a class is marked as changed only if it already had an entry with
     * a different value, so classes seen for the first time are never listed. The three maps are
     * then overwritten, and one event is posted after the loop, even for an empty input map.
     */
    public void mergeStudentCounts(Map<String, StudentNotificationCount> countMap, boolean compareCounts) {
        StudentNotificationCountDidRefreshEvent event = new StudentNotificationCountDidRefreshEvent();

        for (Map.Entry<String, StudentNotificationCount> entry : countMap.entrySet()) {
            String classId = entry.getKey();
            StudentNotificationCount count = entry.getValue();

            if (compareCounts) {
                if (mNotificationCountByClassId.containsKey(classId) && mNotificationCountByClassId.get(classId) != count.notificationCount) {
                    event.changedNotificationCountClassIds.add(classId);
                }

                if (mUnreadMessageCountByClassId.containsKey(classId) && mUnreadMessageCountByClassId.get(classId) != count.unreadMessageCount) {
                    event.changeUnreadMessageItemCountClassId.add(classId);
                }

                if (mAwaitingResponsePromptsCountByClassId.containsKey(classId) && mAwaitingResponsePromptsCountByClassId.get(classId) != count.awaitingResponsePromptCount) {
                    event.changeAwaitingResponsePromptCountClassId.add(classId);
                }
            }

            // Incoming values replace the stored ones rather than being added to them.
            mNotificationCountByClassId.put(classId, count.notificationCount);
            mUnreadMessageCountByClassId.put(classId, count.unreadMessageCount);
            mAwaitingResponsePromptsCountByClassId.put(classId, count.awaitingResponsePromptCount);
        }

        AppConfig.getInstance().getEventBus().post(event);
    }

    /**
     * Teacher counterpart of mergeStudentCounts. The pending parent approval count is overwritten
     * like the other counts but is never compared, so changes to it never show up in the event
     * lists.
     */
    public void mergeTeacherCounts(Map<String, TeacherNotificationCount> countMap, boolean compareCounts) {
        TeacherNotificationCountDidRefreshEvent event = new TeacherNotificationCountDidRefreshEvent();

        for (Map.Entry<String, TeacherNotificationCount> entry : countMap.entrySet()) {
            String classId = entry.getKey();
            TeacherNotificationCount count = entry.getValue();

            if (compareCounts) {
                if (mUnapprovedCountByClassId.containsKey(classId) && mUnapprovedCountByClassId.get(classId) != count.unapprovedItemCount) {
                    event.changedUnapprovedItemCountClassId.add(classId);
                }

                if (mNotificationCountByClassId.containsKey(classId) && mNotificationCountByClassId.get(classId) != count.notificationCount) {
                    event.changedNotificationCountClassIds.add(classId);
                }

                if (mUnreadMessageCountByClassId.containsKey(classId) && mUnreadMessageCountByClassId.get(classId) != count.unreadMessageCount) {
                    event.changeUnreadMessageItemCountClassId.add(classId);
                }
            }

            // Incoming values replace the stored ones for all four teacher maps.
            mUnapprovedCountByClassId.put(classId, count.unapprovedItemCount);
            mPendingParentApprovalByClassId.put(classId, count.unapprovedParentCount);
            mNotificationCountByClassId.put(classId, count.notificationCount);
            mUnreadMessageCountByClassId.put(classId, count.unreadMessageCount);
        }
        AppConfig.getInstance().getEventBus().post(event);
    }

    /**
     * Posts, in order, the inbox tab total, the class's unread messages (if tracked), the toolbar
     * total and the class's awaiting prompts (if tracked).
     */
    public void pushOnBadgeCountUpdateEventsForClassId(String classId) {
        pushOnInboxTabBadgeCountChangeEvent();
        pushOnInboxToggleBadgeCountChangeEvent(classId);
        pushOnTotalNotificationCountChanged();
        pushOnAwaitingResponsePromptsBadgeCountChangeEvent(classId);

    }

    /**
     * Carries the class id it was built with in mConversationId.
     */
    public static class RemoveCountFromClassConversationEvent {
        public String mConversationId;

        public RemoveCountFromClassConversationEvent(String classId) {
            mConversationId = classId;
        }
    }

    public void pushOnConversationBadgeCountCleared(String classId) {
        // Only posts the event; the stored unread count is not changed here.
        AppConfig.getInstance().getEventBus().post(new RemoveCountFromClassConversationEvent(classId));

    }

    @Override
    public void pushOnInboxTabBadgeCountChangeEvent() {
        final MCClass classObject = Session.getInstance().getClassObject();
        AppConfig.getInstance().getEventBus().post(new TotalInboxTabCountChangeEvent(getBadgeCountForInboxTab(classObject.id())));
    }

    /**
     * Posts that class's unread message count only if the class has an entry.
     */
    public void pushOnInboxToggleBadgeCountChangeEvent(String classId) {

        if (mUnreadMessageCountByClassId.containsKey(classId))
            AppConfig.getInstance().getEventBus().post(new TotalUnreadMessagesCountChangeEvent(mUnreadMessageCountByClassId.get(classId)));
    }

    /**
     * The event carries no count.
     */
    public void pushOnTotalNotificationCountChanged() {
        AppConfig.getInstance().getEventBus().post(new TotalToolbarBadgeCountChangeEvent());
    }

    @Override
    public void pushOnUnseenNotificationsCountChanged() {
        final MCClass classObject = Session.getInstance().getClassObject();
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(getUnseenNotificationsCountForClass(classObject.id())));
    }

    /**
     * Sets the class's unread count to zero, creating the entry if needed. It returns the
     * manager's own map, so changes the caller makes alter the stored counts. No events are
     * posted.
     */
    public Map removeCountFromConversationCountMap(String classId) {
        if (mUnreadMessageCountByClassId != null) {
            mUnreadMessageCountByClassId.put(classId, 0);
        }
        return mUnreadMessageCountByClassId;
    }

    @Override
    public void reset() {
        mUnapprovedCountByClassId = new HashMap<>();
        mPendingParentApprovalByClassId = new HashMap<>();
        mNotificationCountByClassId = new HashMap<>();
        mUnreadMessageCountByClassId = new HashMap<>();
        mAwaitingResponsePromptsCountByClassId = new HashMap<>();
        mShowNewItemsFeedIndicator = false;
    }

    /**
     * Clears all five maps, then merges without comparison, so the posted event has empty change
     * lists.
     */
    public void resetStudentCounts(Map<String, StudentNotificationCount> counts) {
        mUnapprovedCountByClassId.clear();
        mPendingParentApprovalByClassId.clear();
        mNotificationCountByClassId.clear();
        mUnreadMessageCountByClassId.clear();
        mAwaitingResponsePromptsCountByClassId.clear();
        mergeStudentCounts(counts, false);
    }

    /**
     * Clears the four teacher-related maps, then merges without comparison; the awaiting-prompt
     * map is not cleared here.
     */
    public void resetTeacherCounts(Map<String, TeacherNotificationCount> counts) {
        mUnapprovedCountByClassId.clear();
        mPendingParentApprovalByClassId.clear();
        mNotificationCountByClassId.clear();
        mUnreadMessageCountByClassId.clear();
        mergeTeacherCounts(counts, false);
    }

    /**
     * Sets the inherited unseen-items total to zero and always posts the home tab event, even if
     * the total was already zero.
     */
    public void resetTotalUnseenItemsCount() {
        mTotalUnseenItemsCount = 0;
        pushOnHomeTabBadgeCountChangeEvent();
    }

    /**
     * Sets the class to zero, creating the entry if needed. It posts a literal 0 and, unlike
     * clearNotificationsCountForClass, no inbox tab event.
     */
    public void resetUnseenNotificationCount(String classId) {
        mNotificationCountByClassId.put(classId, 0);
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(0));
    }

    /**
     * Student-only, like the decrement above. An unchanged value returns without an event.
     * Otherwise the count is stored, so the entry now exists and the change event is always
     * posted.
     */
    public void updateAwaitingResponsePromptNotificationCount(String guid, int count) {
        if(Session.getInstance().isTeacherSession()) {
            throw new AssertionError("Only call on updateAwaitingResponsePromptNotificationCount for student sessions");
        }

        if (mAwaitingResponsePromptsCountByClassId == null) {
            return;
        }

        if(mAwaitingResponsePromptsCountByClassId.containsKey(guid)) {
            int value = mAwaitingResponsePromptsCountByClassId.get(guid);
            if(value == count) {
                return;
            }
        }

        mAwaitingResponsePromptsCountByClassId.put(guid, count);
        pushOnAwaitingResponsePromptsBadgeCountChangeEvent(guid);
    }

    /**
     * Combines the current value (0 if absent) with count through updateCounter, passing badge as
     * its third argument. It then stores the result and posts all four badge events for the class.
     */
    public void updateTotalUnreadConversationMessagesCount(String classId, int count,boolean badge) {
        if (mUnreadMessageCountByClassId == null) {
            return;
        }

        int currentValue = 0;
        if (mUnreadMessageCountByClassId.containsKey(classId)) {
            currentValue = mUnreadMessageCountByClassId.get(classId);
        }
        int newValue = updateCounter(currentValue, count, badge);
        mUnreadMessageCountByClassId.put(classId, newValue);
        pushOnBadgeCountUpdateEventsForClassId(classId);
    }

    /**
     * If the total is unchanged, nothing is posted. Any change posts the home tab event, and only
     * an increase also posts the new-unseen-item event. For example, 3 to 5 posts both events,
     * while 5 to 3 posts only the home tab event.
     */
    public void updateTotalUnseenItemsCount(int totalUnseenItemsCount, boolean incrementOnly) {
        int newCount = updateCounter(mTotalUnseenItemsCount, totalUnseenItemsCount, incrementOnly);
        if (newCount == mTotalUnseenItemsCount) {
            return;
        }

        boolean increased = newCount > mTotalUnseenItemsCount;
        mTotalUnseenItemsCount = newCount;
        Log.d(LOG_TAG, "Unseen fam items count changed: " + newCount);
        pushOnHomeTabBadgeCountChangeEvent();
        if (increased) {
            pushOnNewUnseenItemEvent();
        }
    }

    /**
     * A changed total posts the inbox tab and unseen-notification events. Both of those read the
     * current class's map entries, not this total.
     */
    public void updateTotalUnseenNotificationsCount(int totalUnseenNotificationsCount, boolean incrementOnly) {
        int newCount = updateCounter(mTotalUnseenNotificationsCount, totalUnseenNotificationsCount, incrementOnly);
        if (mTotalUnseenNotificationsCount == newCount) {
            return;
        }

        mTotalUnseenNotificationsCount = newCount;
        Log.d(LOG_TAG, "Unsee fam notifications count changed: " + newCount);
        pushOnInboxTabBadgeCountChangeEvent();
        pushOnUnseenNotificationsCountChanged();
    }

    /**
     * Overwrites the count without comparison and posts a teacher event with empty change lists.
     */
    public void updateUnapprovedCount(String classId, int count) {
        mUnapprovedCountByClassId.put(classId, count);
        AppConfig.getInstance().getEventBus().post(new TeacherNotificationCountDidRefreshEvent());
    }

    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
        if (event.objectIsApproved) {
            return;
        }
        reduceUnapprovedCount(event.classId, 1);
    }
}
