/*
 * Shared base for unseen-item and badge counters that turns count changes into events on the
 * app-wide EventBus. Subclasses supply counting, merging from a push notification, resetting and
 * the inbox and notification events. Those abstract methods are package-private, so subclasses
 * must live in this package. The base keeps the total unseen count and a new-items indicator flag,
 * and it offers helpers that read and sum count maps; the nested classes are the event messages
 * posted to subscribers.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;

public abstract class AbstractNotificationCountManager {

    public static final String KEY_UNSEEN_ITEMS_COUNT_CLEAR_ALL = "key_unseen_items_count_clear_all";

    protected boolean mShowNewItemsFeedIndicator;
    // Use volatile: since != 1 thread accesses
    protected volatile int mTotalUnseenItemsCount;

    public AbstractNotificationCountManager() {}

    public void setShouldShowNewFeedItemsIndicator(boolean shouldShowNewFeedItemsIndicator) {
        mShowNewItemsFeedIndicator = shouldShowNewFeedItemsIndicator;
    }

    public boolean isShouldShowNewFeedItemsIndicator() {
        return mShowNewItemsFeedIndicator;
    }

    public int getTotalUnseenItemsCount() {
        return mTotalUnseenItemsCount;
    }

    abstract int count();
    /**
     * Either adds the new count to the running one or replaces it. Example: 3 and 2 give 5 when
     * summing and 2 otherwise.
     */
    protected int updateCounter(int maxUnseenItemsCount, int newCount, boolean shouldSum) {
        return shouldSum ? maxUnseenItemsCount + newCount : newCount;
    }
    /**
     * A key that is absent from the map yields 0.
     */
    public int badgeCountForMapAtKey(Map<String, Integer> notificationCountItems, String aKey) {
        if (notificationCountItems.containsKey(aKey)) {
            return notificationCountItems.get(aKey);
        }
        return 0;
    }

    /**
     * Merges in the counts in the FCMMessage (data) to the current set of data.
     * @param fcmNotification
     */
    abstract void mergeCountsWithNotification(FCMNotification fcmNotification);

    abstract int getHomeTabBadgeCount();

    /**
     * Resets all of the counts.
     */
    abstract void reset();

    /**
     * The subclass computes the count at the moment the event is posted.
     */
    public void pushOnHomeTabBadgeCountChangeEvent() {
        AppConfig.getInstance().getEventBus().post(new TotalHomeTabCountChangeEvent(getHomeTabBadgeCount()));
    }

    abstract void pushOnInboxTabBadgeCountChangeEvent();

    public void pushOnNewUnseenItemEvent() {
        AppConfig.getInstance().getEventBus().post(new NewUnseenItemEvent());
    }

    abstract void pushOnUnseenNotificationsCountChanged();

    /**
     * A null map gives 0; otherwise every value is added. Example: {a=2, b=3} gives 5.
     */
    public static int getNotificationMapCount(Map<String, Integer> notificationCountItems) {
        int totalMapCount = 0;

        if(notificationCountItems != null) {
            for (Integer countItem : notificationCountItems.values()) {
                totalMapCount += countItem;
            }
        }

        return totalMapCount;
    }

    public void pushRequestRefreshInboxEvent() {
        AppConfig.getInstance().getEventBus().post(new RequestRefreshInboxEvent());
    }

    /**
     * The constructor is private, so only code inside AbstractNotificationCountManager, here
     * pushOnHomeTabBadgeCountChangeEvent, can create this event.
     */
    public static class TotalHomeTabCountChangeEvent {
        private final int mCount;

        private TotalHomeTabCountChangeEvent(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }

    }

    /**
     * The constructor is protected, so code in this package, where the subclasses live, can create
     * this event.
     */
    public static class TotalInboxTabCountChangeEvent {
        private final int mCount;

        protected TotalInboxTabCountChangeEvent(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static class TotalUnseenNotificationsCountChangeEvent {
        private final int mCount;

        public TotalUnseenNotificationsCountChangeEvent(int count) {
            mCount = count;
        }
    }

    public static class NewUnseenItemEvent { }

    public static class TotalToolbarBadgeCountChangeEvent { }

    public static class NotificationCountManagerDidRefreshEvent { }

    public static class RequestRefreshInboxEvent { }

    /**
     * Carries the id of the conversation that received a message.
     */
    public static class IncomingInboxMessageEvent {
        private final String mConversationId;

        public IncomingInboxMessageEvent(String valueForKey) {
            mConversationId = valueForKey;
        }

        public String getConversationId() {
            return mConversationId;
        }
    }

    public static class TotalUnreadMessagesCountChangeEvent {
        private final int mCount;

        public TotalUnreadMessagesCountChangeEvent(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }
}
