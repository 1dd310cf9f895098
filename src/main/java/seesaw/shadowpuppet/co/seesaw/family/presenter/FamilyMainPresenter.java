/*
 * Declares the network-backed operations of the family main screen: fetching dashboard info,
 * optionally with a custom callback, and the inbox badge count, updating cached dashboard data,
 * setting up the tab layout, and updating tab badges and the unread-messages banner count.
 */
package seesaw.shadowpuppet.co.seesaw.family.presenter;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface FamilyMainPresenter extends NetworkPresenter {

    void fetchDashboardInfo();

    void fetchDashboardInfo(NetworkAdaptor.APICallback customCallback);

    void fetchInboxBadgeCount();

    void setTabLayoutView();

    void updateDashboardCacheData(ParentDashboardInfoResponse response);

    void updateHomeTabBadge(int count);

    void updateInboxTabBadge(int count);

    void updateUnreadConversationMessagesBanner(int count);
}
