package seesaw.shadowpuppet.co.seesaw.family.view;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface FamilyMainActivityView {

    public void handleFloatingNotificationButtonClick();

    /**
     * View Messaging related behaviors that we stand up for.
     */

    void displayUnreadInboxTabBadge(int unreadMessageCount);
    /**
     * The presenter calls this for any count of zero or below.
     */
    void hideInboxTabBadge();

    /**
     * This only receives counts above zero. Other counts go to hideHomeTabBadge.
     */
    void displayHomeTabBadge(int homeTabBadgeCount);
    void hideHomeTabBadge();

    void displayUnreadMessagesBanner(int unreadMessagesCount);

    void dismissUnreadMessagesBanner();

    void updateUiOnFetchDashboardInfoSuccess();

    void updateUiOnFetchDashboardInfoFailure(NetworkAdaptor.Error error);

    int getSelectedTabPosition();
}
