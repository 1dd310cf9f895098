package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.util.Log;

import com.google.common.eventbus.Subscribe;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.FamilyMainActivityView;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Takes care of the logic of initializing views, setting up view data and handling
 * actions performed on the views.
 */
public class FamilyMainPresenterImpl extends NetworkPresenterImpl implements FamilyMainPresenter {

    private static final String LOG_TAG = "FamilyMainPresenterImpl";

    private final FamilyMainActivityView mFamilyMainActivityView;

    /**
     * @param theView the view this presenter drives
     */
    public FamilyMainPresenterImpl(FamilyMainActivityView theView) {
        this.mFamilyMainActivityView = theView;
    }

    @Override
    public void setTabLayoutView(){
    }

    @Override
    public void updateDashboardCacheData(ParentDashboardInfoResponse dashboardInfoData) {
        // The session is merged before the counts are pushed to the count manager.
        // dashboardInfoData and its notificationCounts must be non-null, because both are read
        // without a check.
        Session.getInstance().mergeDashboardInfo(dashboardInfoData);

        ParentNotificationCounts notificationCounts = dashboardInfoData.notificationCounts;
        FamilyNotificationCountManager.getInstance().updateFamTotalUnseenNotificationsCount(
                notificationCounts.notificationCount, false);
        FamilyNotificationCountManager.getInstance().updateFamTotalUnseenItemsCount(
                notificationCounts.totalUnseenItemsCount, false);
    }

    @Override
    public void updateHomeTabBadge(int totalHomeTabCount) {
        // Only positive counts show a badge. Zero or negative counts hide it, so a stale badge
        // clears once the count drops.
        if (totalHomeTabCount > 0) {
            mFamilyMainActivityView.displayHomeTabBadge(totalHomeTabCount);
        } else {
            mFamilyMainActivityView.hideHomeTabBadge();
        }
    }

    @Override
    public void updateInboxTabBadge(int totalInboxTabCount) {
        // This follows the same rule as the Home tab: a positive count is displayed, anything else
        // hides the badge.
        if (totalInboxTabCount > 0) {
            mFamilyMainActivityView.displayUnreadInboxTabBadge(totalInboxTabCount);
        } else {
            mFamilyMainActivityView.hideInboxTabBadge();
        }
    }

    @Override
    public void updateUnreadConversationMessagesBanner(int totalMessagesCount) {
        if (totalMessagesCount > 0) {
            mFamilyMainActivityView.displayUnreadMessagesBanner(totalMessagesCount);
        } else {
            mFamilyMainActivityView.dismissUnreadMessagesBanner();
        }
    }

    /**
     * Handle the message unread count events posted to event bus;
     * this method will respond to that event and update accordingly
     */
    @Subscribe
    public void handleDisplayUnreadMessagesBanner(AbstractNotificationCountManager.TotalUnreadMessagesCountChangeEvent event) {

        Log.d(LOG_TAG, "handleDisplayUnreadMessagesBanner " + event.getCount());
        updateUnreadConversationMessagesBanner(event.getCount());
    }

    /**
     * Updates the Home tab badge
     */
    @Subscribe
    public void handleUpdateHomeBadgeCountEvent(AbstractNotificationCountManager.TotalHomeTabCountChangeEvent totalHomeTabCountEvent) {
        Log.d(LOG_TAG, "handleUpdateHomeBadgeCountEvent " + totalHomeTabCountEvent.getCount());

        updateHomeTabBadge(totalHomeTabCountEvent.getCount());
    }

    /**
     * Updates the Inbox tab badge
     */
    @Subscribe
    public void handleUpdateInboxBadgeCountEvent(AbstractNotificationCountManager.TotalInboxTabCountChangeEvent totalInboxTabCountEvent) {
        Log.d(LOG_TAG, "handleUpdateInboxBadgeCountEvent " + totalInboxTabCountEvent.getCount());

        updateInboxTabBadge(totalInboxTabCountEvent.getCount());
    }

    /**
     * Updates all tabs badges depending on the counts we have cached.  A zero count will hide the badge.
     */
    private void updateAllTabCounts(){
        // Badges are set from cached counts only. Fresh values come later, through
        // updateDashboardCacheData after a successful dashboard fetch.
        FamilyNotificationCountManager manager = FamilyNotificationCountManager.getInstance();
        updateInboxTabBadge(manager.getBadgeCountForInboxTab());
        updateHomeTabBadge(manager.getHomeTabBadgeCount());
    }

    @Override
    public void onResume() {
        // register with the event bus
        AppConfig.getInstance().getEventBus().register(this);

        // The badges shown next use whatever the manager already holds. The fetch changes those
        // counts only when its success callback runs.
        fetchDashboardInfo();
        updateAllTabCounts();
        updateUnreadConversationMessagesBanner(
                FamilyNotificationCountManager.getInstance().getFamilyTotalUnreadConversationMessagesCount());
    }

    @Override
    public void onPause() {
        // unregister from the event bus
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void fetchDashboardInfo(NetworkAdaptor.APICallback callback) {
        // The caller's callback receives the response here, so unlike the no-argument version the
        // session and count caches are not updated.
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getFamilyDashboardInfo(callback);
    }

    @Override
    public void fetchDashboardInfo() {

        // On success the view is told first and the caches are updated after. On failure the
        // caches keep their previous values.
        NetworkAdaptor.APICallback<ParentDashboardInfoResponse> callback = new NetworkAdaptor.APICallback<ParentDashboardInfoResponse>() {
            @Override
            public void success(ParentDashboardInfoResponse response) {
                mFamilyMainActivityView.updateUiOnFetchDashboardInfoSuccess();
                updateDashboardCacheData(response);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mFamilyMainActivityView.updateUiOnFetchDashboardInfoFailure(error);
            }
        };
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getFamilyDashboardInfo(callback);
    }

    @Override
    public void fetchInboxBadgeCount() {
        NetworkAdaptor.APICallback<InboxSummaryResponse> callback = new NetworkAdaptor.APICallback<InboxSummaryResponse>() {
            @Override
            public void success(InboxSummaryResponse response) {
                // update total conversation unread messages count.
                Map<String, Integer> map = response.summaryMenu.count;
                // This stays 0 when the map is null. The banner is then told 0, but the manager's
                // stored count is left unchanged.
                int effectiveUnreadCount = 0;
                if(map != null){
                    effectiveUnreadCount = 0;
                    for (Integer count: map.values()){
                        // The sum covers every entry, so a map of 2 and 3 gives 5. A null value
                        // throws on unboxing, and a very large total wraps past the int range.
                        effectiveUnreadCount += count;
                    }
                    FamilyNotificationCountManager.getInstance().updateTotalUnreadConversationMessagesCount(
                            effectiveUnreadCount, false, map);
                }

                Log.d(LOG_TAG, "fetchInboxBadgeCount() success! Unread count: " + effectiveUnreadCount);

                // update view banner
                updateUnreadConversationMessagesBanner(effectiveUnreadCount);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Only a log entry is written here. The counts and the banner keep their previous
                // values.
                Log.d(LOG_TAG, "failed to fetch inbox summary info");
            }
        };
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getInboxSummaryFamily(callback);
    }
}
