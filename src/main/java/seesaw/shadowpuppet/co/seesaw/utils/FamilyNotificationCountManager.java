/*
 * Tracks family-side badge counts in one eagerly created singleton: unread conversation messages,
 * unseen notifications, unseen items per child and a parent notification count. It announces
 * changes by posting events on the app event bus. Counts arrive either through the update methods,
 * which post events only when the stored total actually changes, or as a server snapshot through
 * mergeParentCounts. That snapshot replaces the per-child map and the notification totals and
 * empties the conversation map. The push methods read the fields through getters when they post,
 * so each update assigns the field before pushing.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

public class FamilyNotificationCountManager extends AbstractNotificationCountManager {

    private static final String LOG_TAG = FamilyNotificationCountManager.class.getSimpleName();
    private int mParentNotificationCount;
    /**
     * The inbox-tab badge is this value plus mFamilyTotalUnseenNotificationsCount, e.g. 3 unread
     * messages and 2 unseen notifications give 5.
     */
    private volatile int mFamilyTotalUnreadConversationMessagesCount;
    private volatile int mFamilyTotalUnseenNotificationsCount;
    /**
     * Keyed by child id; "key_unseen_items_count_clear_all" acts as a sentinel in
     * clearUnseenChildItemCount and is never stored here by that method.
     */
    private Map<String, Integer> mUnseenItemCountByChildId;
    /**
     * May be replaced by a map handed to an update method, after which this class and the caller
     * hold the same map object, so increments here and the clear in mergeParentCounts also show in
     * the caller's map.
     */
    private Map<String, Integer> mConversationCountMap;

    protected FamilyNotificationCountManager() {
        // Runs while ourInstance is statically initialised, and reset comes first so both maps
        // exist before the object is registered on the event bus.
        reset();
        AppConfig.getInstance().getEventBus().register(this);
    }

    private static FamilyNotificationCountManager ourInstance = new FamilyNotificationCountManager();

    public static FamilyNotificationCountManager getInstance() {
        return ourInstance;
    }

    public int getBadgeCountForInboxTab() {
        return (mFamilyTotalUnreadConversationMessagesCount + mFamilyTotalUnseenNotificationsCount);
    }

    public Map addCountToConversationCountMap(String conversationId) {
        // Starts at 1, so a conversation with no entry goes to 1 and one holding 2 goes to 3; the
        // family unread total is not touched here.
        int unreadCount = 1;

        if (mConversationCountMap.containsKey(conversationId)) {
            unreadCount += mConversationCountMap.get(conversationId);
        }

        mConversationCountMap.put(conversationId, unreadCount);
        return mConversationCountMap;
    }

    public Map removeCountFromConversationCountMap(String conversationId) {
        if (mConversationCountMap != null) {
            // Zeroes rather than removes the entry, so the key stays and adds 0 when the map-based
            // update sums the values.
            mConversationCountMap.put(conversationId, 0);
        }
        return mConversationCountMap;
    }

    /**
     * Returns the live map, not a copy, so changes by the caller alter this manager's state.
     */
    public Map getConversationsCountsMap() {
        return mConversationCountMap;
    }

    public int getFamilyTotalUnreadConversationMessagesCount() {
        return mFamilyTotalUnreadConversationMessagesCount;
    }

    public int getFamilyTotalUnseenNotificationsCount() {
        return mFamilyTotalUnseenNotificationsCount;
    }

    @Override
    public int getHomeTabBadgeCount() {
        return mTotalUnseenItemsCount;
    }

    @Override
    public void reset() {
        // Only the parent count, both maps and the feed indicator are reset; the unread-message,
        // unseen-notification and unseen-item totals keep their values.
        mParentNotificationCount = 0;
        mUnseenItemCountByChildId = new HashMap<>();
        mShowNewItemsFeedIndicator = false;
        mConversationCountMap = new HashMap<>();
    }

    public int badgeCountForParentActivityCenter() {
        return mParentNotificationCount;
    }

    public int badgeCountForUnseenChildItem(String studentId) {
        return badgeCountForMapAtKey(mUnseenItemCountByChildId, studentId);
    }

    @Override
    public int count() {
        // Zero outside a parent session; otherwise the parent count plus every child's unseen
        // count, e.g. 2 with children {a:1, b:3} gives 6.
        int count = 0;
        if (Session.getInstance().isParentSession()) {
            count = mParentNotificationCount;
            for (int c : mUnseenItemCountByChildId.values()) {
                count += c;
            }
        }
        return count;
    }

    public void clearUnseenChildItemCount(String parentId) {
        // Any other id, null included since HashMap accepts it, is set to 0 and added if absent;
        // the sentinel zeroes each existing child, and writing values of existing keys during
        // keySet iteration is not a structural change, so it does not throw.
        if (parentId == null || !parentId.equals("key_unseen_items_count_clear_all")) {
            mUnseenItemCountByChildId.put(parentId, 0);
        } else {
            for (String key : mUnseenItemCountByChildId.keySet()) {
                mUnseenItemCountByChildId.put(key, 0);
            }
        }
        // The event carries its defaults, false and an empty list, so subscribers learn only that
        // a refresh happened.
        AppConfig.getInstance().getEventBus().post(new ParentNotificationCountDidRefreshEvent());
    }

    public void updateTotalUnreadConversationMessagesCount(int parentUnreadMessages,
                                                           boolean mut,
                                                           Map conversationsCountMap) {
        // A null map keeps the current one, so callers can update just the total.
        if (conversationsCountMap != null) {
            mConversationCountMap = conversationsCountMap;
        }

        int unseen = updateCounter(mFamilyTotalUnreadConversationMessagesCount, parentUnreadMessages, mut);
        // Compared before assignment so events fire only on a real change; the field is set before
        // the pushes because they read it through getters.
        boolean changed = mFamilyTotalUnreadConversationMessagesCount != unseen;

        if (changed) {
            mFamilyTotalUnreadConversationMessagesCount = unseen;
            Log.d(LOG_TAG, "Unread fam msgs count changed: " + unseen);
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnreadMessagesChangeEvent();
        }
    }

    public void updateTotalUnreadConversationMessagesCount(Map conversationsCountMap) {
        // A null map is ignored; otherwise the total is rebuilt from scratch, e.g. {a:2, b:0, c:3}
        // gives 5, and a null value would throw NullPointerException on unboxing.
        if (conversationsCountMap == null) return;
        mConversationCountMap = conversationsCountMap;
        int totalCount = 0;
        for (Integer count : mConversationCountMap.values())
            totalCount += count;
        boolean changed = mFamilyTotalUnreadConversationMessagesCount != totalCount;
        if (changed) {
            mFamilyTotalUnreadConversationMessagesCount = totalCount;
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnreadMessagesChangeEvent();
        }
    }

    public void updateFamTotalUnseenNotificationsCount(int totalItemUnseenCount, boolean mut) {
        int unseen = updateCounter(mFamilyTotalUnseenNotificationsCount, totalItemUnseenCount, mut);
        boolean changed = mFamilyTotalUnseenNotificationsCount != unseen;
        if (changed) {
            mFamilyTotalUnseenNotificationsCount = unseen;
            Log.d(LOG_TAG, "Unsee fam notifications count changed: " + unseen);
            pushOnInboxTabBadgeCountChangeEvent();
            pushOnUnseenNotificationsCountChanged();
        }
    }

    public void updateFamTotalUnseenItemsCount(int totalItemUnseenCount, boolean mut) {
        int unseen = updateCounter(mTotalUnseenItemsCount, totalItemUnseenCount, mut);
        boolean changed = mTotalUnseenItemsCount != unseen;
        // Must be taken before the field is overwritten: going from 4 to 6 posts the home-tab and
        // new-item events, from 6 to 4 only the home-tab one.
        boolean wasInc = unseen > mTotalUnseenItemsCount;
        if (changed) {
            mTotalUnseenItemsCount = unseen;
            Log.d(LOG_TAG, "Unseen fam items count changed: " + unseen);
            pushOnHomeTabBadgeCountChangeEvent();
            if (wasInc) {
                pushOnNewUnseenItemEvent();
            }
        }
    }

    public void resetFamilyUnseenItemsCountForChild(String parentId) {
        // Clearing must come before the recount so the child's old value is not summed.
        clearUnseenChildItemCount(parentId);
        recountFamTotalUnseenItemsCount();
        pushOnHomeTabBadgeCountChangeEvent();
    }

    public void resetFamilyTotalUnseenItemsCount() {
        // Zeroed directly rather than recounted, since the sentinel clear below zeroes every child
        // anyway.
        mTotalUnseenItemsCount = 0;
        clearUnseenChildItemCount("key_unseen_items_count_clear_all");
        pushOnHomeTabBadgeCountChangeEvent();
    }

    public void recountFamTotalUnseenItemsCount() {
        // The sum covers only per-child counts, not mParentNotificationCount, and posts nothing;
        // callers push the home-tab event.
        int count = 0;
        for (int c : mUnseenItemCountByChildId.values()) {
            count += c;
        }
        mTotalUnseenItemsCount = count;
    }

    @Override
    public void pushOnInboxTabBadgeCountChangeEvent() {
        AppConfig.getInstance().getEventBus().post(new TotalInboxTabCountChangeEvent(getBadgeCountForInboxTab()));
    }

    public void pushOnUnreadMessagesChangeEvent() {
        AppConfig.getInstance().getEventBus().post(new TotalUnreadMessagesCountChangeEvent(getFamilyTotalUnreadConversationMessagesCount()));
    }

    @Override
    public void pushOnUnseenNotificationsCountChanged() {
        AppConfig.getInstance().getEventBus().post(new TotalUnseenNotificationsCountChangeEvent(getFamilyTotalUnseenNotificationsCount()));
    }

    @Override
    public void mergeCountsWithNotification(FCMNotification notification) {
        // No valid session, a non-CLASS category or a non-parent session each return with no
        // change; only then is the snapshot merged with change details.
        if (!Session.getInstance().hasValidSession()) return;
        if (notification.getCategory() != FCMNotification.Category.CLASS) return;
        if (Session.getInstance().isParentSession()) {
            mergeParentCounts(notification.getParentNotificationCounts(), true);
        }
    }

    /**
     * Defaults mean nothing changed; only a merge coming from a notification fills the fields.
     */
    public static class ParentNotificationCountDidRefreshEvent extends NotificationCountManagerDidRefreshEvent {
        public boolean notificationCountChanged;
        public List<String> childUnseenItemCountChanged;

        public ParentNotificationCountDidRefreshEvent() {
            notificationCountChanged = false;
            childUnseenItemCountChanged = Lists.newArrayList();
        }
    }

    public void mergeParentCounts(ParentNotificationCounts counts) {
        // The public path passes false, so its posted event carries no change details.
        mergeParentCounts(counts, false);
    }

    private void mergeParentCounts(ParentNotificationCounts counts, boolean isFromNotification) {
        if (counts == null) return;

        ParentNotificationCountDidRefreshEvent event = new ParentNotificationCountDidRefreshEvent();
        // The diff must be built before the state below is overwritten; e.g. stored {a:1, b:2}
        // against incoming {b:3, c:1} lists c then b, while the dropped a is not listed.
        if (isFromNotification) {
            event.notificationCountChanged = (mParentNotificationCount != counts.notificationCount);
            MapDifference<String, Integer> diff = Maps.difference(mUnseenItemCountByChildId, counts.unseenItemCountByChildId);
            event.childUnseenItemCountChanged.addAll(diff.entriesOnlyOnRight().keySet());
            event.childUnseenItemCountChanged.addAll(diff.entriesDiffering().keySet());
        }

        // The server count becomes both the parent count and the family unseen-notifications
        // total.
        mFamilyTotalUnseenNotificationsCount = mParentNotificationCount = counts.notificationCount;

        // Cleared and refilled in place, so the same map object persists; the conversation map is
        // emptied but the unread-message total is left as it was.
        mUnseenItemCountByChildId.clear();
        mConversationCountMap.clear();
        mUnseenItemCountByChildId.putAll(counts.unseenItemCountByChildId);
        // Posted after the state update so subscribers reading the getters see the new counts.
        AppConfig.getInstance().getEventBus().post(event);
        pushOnUnseenNotificationsCountChanged();
        pushOnInboxTabBadgeCountChangeEvent();
    }
}
