/*
 * UI contract for the inbox list screen, driven by a presenter. It binds or refreshes a
 * BaseInboxFilterAdapter over ThreadPreview summaries, signals before and after a summary fetch,
 * shows a fetch failure or an empty state, and shows or hides the unread-message and
 * unseen-notification badges.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.view;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface InboxFragmentView {

    void updateUiOnFetchSummarySuccess();

    void bindRecyclerView(BaseInboxFilterAdapter familyInboxCategoryAdapter, List<ThreadPreview> summaries);

    void willFetchSummary();

    void displayFetchSummariesFailure(NetworkAdaptor.Error error);

    void removeEmptyState();

    void updateRecyclerView(BaseInboxFilterAdapter familyInboxCategoryAdapter);

    void displayUnreadMessagesBadge();

    void hideBadge();

    void displayUnseenNotificationsBadge();

    void displayEmptyState(EmptyState.Type type);
}
