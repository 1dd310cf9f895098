/*
 * Fetches the inbox summary of the current class and turns it into rows and unread counts.
 * fetchInboxSummary picks the teacher or the student request by session type. Both success paths
 * flatten the previews with getThreadPreviews and meet in didFetchClassSummary, which stores the
 * class total, hands the rows to the base presenter's didFetchSummary and may then open the thread
 * of an announcement just sent. The class id is captured when the request starts, so a reply that
 * lands after a class switch is counted under the class it was requested for. The event handlers
 * refetch after a new announcement and clear a conversation's badge.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.util.Log;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationPreviews;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.InboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.StudentConversationPreviews;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.StudentInboxSummaryResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.ClassAnnouncementManager;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Inbox presenter of the class home. Teachers get the teacher summary, every other class session
 * the student one. Rows are the announcement threads (students first, then families) followed by
 * the family conversations. Unread counts are kept per class in ClassNotificationCountManager.
 */
public class ClassInboxPresenterImpl extends InboxPresenter {

    private static final String LOG_TAG = ClassInboxPresenterImpl.class.getSimpleName();

    /**
     * Remembers whether an announcement was just sent and whether it went to families only;
     * didFetchClassSummary reads this and then clears it.
     */
    private final ClassAnnouncementManager mAnnouncementManager;

    public ClassInboxPresenterImpl(InboxFragmentView view,
                                   BaseInboxFilterAdapter.InboxFilterListCallback filterListCallback,
                                   ClassAnnouncementManager announcementManager) {
        super(view, filterListCallback);
        mAnnouncementManager = announcementManager;
    }

    /**
     * The announcements and the conversations are separate lists in the summary, and either may be
     * missing.
     */
    private List<ThreadPreview> getThreadPreviews(List<ThreadPreview> announcements, List<ThreadPreview> conversations) {
        // Announcements go first, then conversations: 2 announcements and 3 conversations give 5
        // previews, with the announcements at 0 and 1. A missing list adds nothing, and when both
        // are missing the result is an empty list, never null.
        List<ThreadPreview> threadPreviews = new ArrayList<>();
        if (announcements != null) {
            threadPreviews.addAll(announcements);
        }
        if (conversations != null) {
            threadPreviews.addAll(conversations);
        }
        return threadPreviews;
    }

    /**
     * Stores the class total (replacing, not adding), then binds the rows. After an announcement
     * was sent from this class, its announcement thread is opened once.
     */
    private void didFetchClassSummary(String classId, List<ThreadPreview> threadPreviews, Map<String, Integer> unreadCounts) {
        // The response's count map is reduced to one total for the class.
        int totalUnreadCount = AbstractNotificationCountManager.getNotificationMapCount(unreadCounts);
        ClassNotificationCountManager.getInstance().updateTotalUnreadConversationMessagesCount(classId, totalUnreadCount, false);

        didFetchSummary(threadPreviews, unreadCounts);

        // With no adapter yet, the selection is left in place, so the next fetch that finds an
        // adapter opens the thread.
        if (mAnnouncementManager.hasSelectedAnnouncement() && mAdapter != null) {
            int announcementIndex = mAnnouncementManager.isFamilyOnlyAnnouncement() ?
                    ClassInboxFilterAdapter.FAMILY_ANNOUNCEMENT_INDEX :
                    ClassInboxFilterAdapter.STUDENT_ANNOUNCEMENT_INDEX;
            // The selection is cleared before the bounds check, so the thread is tried only once:
            // if the summary has too few rows for the chosen index, nothing opens and the
            // selection is still gone.
            mAnnouncementManager.clearAnnouncementType();
            // The index is bounded by mThreadPreviews, the base presenter's rows.
            if (announcementIndex < mThreadPreviews.size()) {
                mAdapter.loadItemByIndex(announcementIndex);
            }
        }
    }

    @Override
    public void fetchInboxSummary() {
        Session session = Session.getInstance();
        final String classId = session.getClassObject().classId;

        mView.willFetchSummary();

        if (session.isTeacherSession()) {
            NetworkAdaptor.APICallback<InboxSummaryResponse> callback = new NetworkAdaptor.APICallback<InboxSummaryResponse>() {
                @Override
                public void success(InboxSummaryResponse response) {
                    Log.d(LOG_TAG, "fetchInboxSummary success");
                    // A missing preview block still reaches didFetchClassSummary with an empty row
                    // list, so the counts are still stored.
                    ConversationPreviews previews = response.summaryMenu.conversationPreviews;
                    // The teacher response wraps each list in an object with objects. In the
                    // student response the announcement list comes unwrapped.
                    List<ThreadPreview> threadPreviews = (previews == null) ? new ArrayList<>() : getThreadPreviews(
                            previews.announcementList == null ? null : previews.announcementList.objects,
                            previews.familyConversationPreviewList == null ? null : previews.familyConversationPreviewList.objects);
                    didFetchClassSummary(classId, threadPreviews, response.summaryMenu.count);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    Log.d(LOG_TAG, "fetchInboxSummary failed");
                    // On failure no count is stored.
                    mView.displayFetchSummariesFailure(error);
                }
            };
            setNetworkAdapterCallback(callback);
            NetworkAdaptor.getInboxSummaryTeacher(classId, callback);
        } else {
            NetworkAdaptor.APICallback<StudentInboxSummaryResponse> callback = new NetworkAdaptor.APICallback<StudentInboxSummaryResponse>() {
                @Override
                public void success(StudentInboxSummaryResponse response) {
                    Log.d(LOG_TAG, "fetchInboxSummary success");
                    StudentConversationPreviews previews = response.summaryMenu.conversationPreviews;
                    List<ThreadPreview> threadPreviews = (previews == null) ? new ArrayList<>() : getThreadPreviews(
                            previews.announcementList,
                            previews.familyConversationPreviewList == null ? null : previews.familyConversationPreviewList.objects);
                    // The student counts take the same path as the teacher's and are stored under
                    // the captured class id.
                    didFetchClassSummary(classId, threadPreviews, response.summaryMenu.count);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    Log.d(LOG_TAG, "fetchInboxSummary failed");
                    mView.displayFetchSummariesFailure(error);
                }
            };
            setNetworkAdapterCallback(callback);
            NetworkAdaptor.getInboxSummaryStudent(classId, callback);
        }
    }

    @Override
    protected EmptyState.Type getEmptyStateType() {
        // The split uses the same teacher test as fetchInboxSummary.
        return Session.getInstance().isTeacherSession() ?
                EmptyState.Type.TEACHER_NO_MESSAGES_WITH_FAMILY :
                EmptyState.Type.STUDENT_NO_ANNOUNCEMENTS;
    }

    @Override
    public int getTotalUnreadMessagesCount() {
        // This reads the class that is current at call time, which may differ from the class of
        // the last fetch.
        String classId = Session.getInstance().getClassObject().classId;
        return ClassNotificationCountManager.getInstance().getUnreadConversationCountForClass(classId);
    }

    @Override
    public int getTotalUnseenNotificationsCount() {
        String classId = Session.getInstance().getClassObject().classId;
        // Like the unread count, this is read for the class that is current at call time.
        return ClassNotificationCountManager.getInstance().getUnseenNotificationsCountForClass(classId);
    }

    /**
     * A sent announcement shows up after the summary is fetched again.
     */
    @Subscribe
    public void handleAnnouncementCreatedEvent(CreateAnnouncementActivity.AnnouncementCreatedEvent event) {
        fetchInboxSummary();
    }

    /**
     * Posted with the id of the conversation just opened: its row loses its badge and the class
     * total drops by its count. The total's change event then redraws the rows.
     */
    @Subscribe
    public void handleConversationBadgeCountClearedEvent(ClassNotificationCountManager.RemoveCountFromClassConversationEvent event) {
        // Nothing happens while the adapter is unset or of another type.
        if (mAdapter instanceof ClassInboxFilterAdapter) {
            ((ClassInboxFilterAdapter) mAdapter).updateBadgeOfSelectedConversation(event.mConversationId);
        }
    }
}
