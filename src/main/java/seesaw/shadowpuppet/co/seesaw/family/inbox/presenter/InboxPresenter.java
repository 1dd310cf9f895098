package seesaw.shadowpuppet.co.seesaw.family.inbox.presenter;

import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;

/**
 * Base presenter of the inbox lists. Subclasses fetch the summary for their kind of session and
 * hand the thread previews and unread counts to didFetchSummary, which binds them to the view.
 * Between onCreate and onDestroy it listens on the app event bus for count changes and refresh
 * requests.
 */
public abstract class InboxPresenter extends NetworkPresenterImpl {

    protected final InboxFragmentView mView;
    protected final BaseInboxFilterAdapter.InboxFilterListCallback mFilterListCallback;

    /**
     * Built on the first summary that has rows. Later summaries only update its data, so a row
     * selected on a tablet stays selected across refreshes.
     */
    protected BaseInboxFilterAdapter mAdapter;
    protected List<ThreadPreview> mThreadPreviews;
    protected Map<String, Integer> mUnreadCounts;

    public InboxPresenter(InboxFragmentView view, BaseInboxFilterAdapter.InboxFilterListCallback filterListCallback) {
        super();
        mView = view;
        mFilterListCallback = filterListCallback;
    }

    /**
     * Requests the summary for the current session. Implementations call didFetchSummary on
     * success and the view's failure method on failure.
     */
    public abstract void fetchInboxSummary();

    public abstract int getTotalUnreadMessagesCount();

    public abstract int getTotalUnseenNotificationsCount();

    /**
     * Empty state shown when the summary has no rows.
     */
    protected abstract EmptyState.Type getEmptyStateType();

    /**
     * A count of 0 hides the badge of the side on display.
     */
    public void updateNotificationsToggleTotalUnseenBadge() {
        if (getTotalUnseenNotificationsCount() > 0) {
            mView.displayUnseenNotificationsBadge();
        } else {
            mView.hideBadge();
        }
    }

    protected void updateMessagesToggleTotalUnreadBadge() {
        if (getTotalUnreadMessagesCount() > 0) {
            mView.displayUnreadMessagesBadge();
        } else {
            mView.hideBadge();
        }
    }

    /**
     * A null count map is treated as no unread messages.
     */
    protected void didFetchSummary(List<ThreadPreview> threadPreviews, Map<String, Integer> unreadCounts) {
        mThreadPreviews = threadPreviews;
        mUnreadCounts = (unreadCounts != null) ? unreadCounts : new HashMap<>();

        mView.updateUiOnFetchSummarySuccess();

        if (mThreadPreviews.isEmpty()) {
            mView.displayEmptyState(getEmptyStateType());
        } else {
            mView.removeEmptyState();
            if (mAdapter == null) {
                mAdapter = new ClassInboxFilterAdapter(mThreadPreviews, mUnreadCounts, mFilterListCallback, null);
                mView.bindRecyclerView(mAdapter, mThreadPreviews);
            } else {
                mAdapter.updateAdapterData(mThreadPreviews, mUnreadCounts);
                mView.updateRecyclerView(mAdapter);
            }
        }

        updateMessagesToggleTotalUnreadBadge();
    }

    /**
     * Stays registered until onDestroy, so counts cleared and announcements sent in a conversation
     * screen opened on top of the inbox still reach it.
     */
    @Override
    public void onCreate() {
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onResume() {
        updateNotificationsToggleTotalUnseenBadge();
        updateMessagesToggleTotalUnreadBadge();
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * A new message arrived for one of the listed conversations.
     */
    @Subscribe
    public void handleRequestRefreshInboxEvent(AbstractNotificationCountManager.RequestRefreshInboxEvent event) {
        fetchInboxSummary();
    }

    /**
     * The row badges may have changed along with the total, so the rows are redrawn too.
     */
    @Subscribe
    public void handleUnreadMessagesCountChangeEvent(AbstractNotificationCountManager.TotalUnreadMessagesCountChangeEvent event) {
        updateMessagesToggleTotalUnreadBadge();
        if (mAdapter != null) {
            mView.updateRecyclerView(mAdapter);
        }
    }

    @Subscribe
    public void handleUnseenNotificationsCountChangeEvent(AbstractNotificationCountManager.TotalUnseenNotificationsCountChangeEvent event) {
        updateNotificationsToggleTotalUnseenBadge();
    }
}
