/*
 * Loads the family inbox summary and hands it to the shared inbox logic in InboxPresenter.
 * fetchInboxSummary tells the view a fetch is starting and then requests the summary through
 * NetworkAdaptor. On success it merges the announcement and conversation previews into one list,
 * stores the unread map in the FamilyNotificationCountManager singleton, and passes the list and
 * map to didFetchSummary. On failure it passes the error to the view. The count getters read back
 * from that same singleton.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.presenter;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationPreviews;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Inbox presenter of the family home: announcements from the children's classes and schools,
 * then the conversations with teachers. Unread counts are kept per conversation in
 * FamilyNotificationCountManager.
 */
public class FamilyInboxPresenterImpl extends InboxPresenter {

    private static final String LOG_TAG = FamilyInboxPresenterImpl.class.getSimpleName();

    public FamilyInboxPresenterImpl(InboxFragmentView view, BaseInboxFilterAdapter.InboxFilterListCallback filterListCallback) {
        super(view, filterListCallback);
    }

    @Override
    public void fetchInboxSummary() {
        // Called before the request goes out, so the view can enter its loading state before any
        // result arrives.
        mView.willFetchSummary();

        NetworkAdaptor.APICallback<InboxSummaryResponse> callback = new NetworkAdaptor.APICallback<InboxSummaryResponse>() {
            @Override
            public void success(InboxSummaryResponse response) {
                Log.d(LOG_TAG, "fetchInboxSummary success");
                List<ThreadPreview> threadPreviews = new ArrayList<>();
                // conversationPreviews may be null; both checks below guard against that, and the
                // list then stays empty.
                ConversationPreviews previews = response.summaryMenu.conversationPreviews;
                // Either list may be missing from the summary.
                if (previews != null && previews.announcementList != null) {
                    // Announcements are added first, so they lead the list. For example, 2
                    // announcements and 3 conversations give positions 0–1 for announcements and
                    // 2–4 for conversations.
                    threadPreviews.addAll(previews.announcementList.objects);
                }
                if (previews != null && previews.familyConversationPreviewList != null) {
                    threadPreviews.addAll(previews.familyConversationPreviewList.objects);
                }

                // The manager keeps the per-conversation map itself, so opening a conversation
                // can take its count off the total. A missing map leaves the stored counts alone.
                Map<String, Integer> unreadCounts = response.summaryMenu.count;
                if (unreadCounts != null) {
                    FamilyNotificationCountManager.getInstance().updateTotalUnreadConversationMessagesCount(
                            AbstractNotificationCountManager.getNotificationMapCount(unreadCounts), false, unreadCounts);
                }

                // Runs even when the count map is null, with a list that may be empty.
                didFetchSummary(threadPreviews, unreadCounts);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                Log.d(LOG_TAG, "fetchInboxSummary failed");
                mView.displayFetchSummariesFailure(error);
            }
        };
        // The callback is handed to the presenter before the request is issued.
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getInboxSummaryFamily(callback);
    }

    @Override
    protected EmptyState.Type getEmptyStateType() {
        return EmptyState.Type.FAMILY_NO_MESSAGES_YET;
    }

    @Override
    public int getTotalUnreadMessagesCount() {
        // Reads the total that the update in fetchInboxSummary keeps current.
        return FamilyNotificationCountManager.getInstance().getFamilyTotalUnreadConversationMessagesCount();
    }

    @Override
    public int getTotalUnseenNotificationsCount() {
        return FamilyNotificationCountManager.getInstance().getFamilyTotalUnseenNotificationsCount();
    }
}
