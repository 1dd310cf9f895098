/*
 * Loads, pages and sends the messages of one conversation thread and keeps the row list behind a
 * ConversationAdapter in step with them. setConversation must come first, since fetches and sends
 * read the stored thread. fetchConversationMessages requests the newest page, replaces the list
 * and rebuilds the adapter. It then adds the privacy notice, the new-message banner and the
 * footer, and clears the thread's unread badge. fetchOlderConversationMessages pages backwards
 * from the stored timestamp and prepends, while sendMessage appends the server's copy. Parent
 * sessions use the family endpoints and others the class endpoints for the main and older fetches.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.ConversationPresenter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.ConversationActivityView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessagesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.SendConversationMessageResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ConversationAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ConversationPresenterImpl extends NetworkPresenterImpl implements ConversationPresenter,
        ConversationAdapter.MessageCallback {

    /**
     * The tag uses the interface's simple name, not this class's.
     */
    private static final String LOG_TAG = ConversationPresenter.class.getSimpleName();

    /**
     * Page size for the first fetch and for each older page.
     */
    private static final int NUM_MESSAGES_TO_LOAD = 10;

    private ConversationAdapter mAdapter;

    /**
     * Only the main fetch callback is kept, so that a new main fetch can cancel one still pending.
     */
    private NetworkAdaptor.APICallback mCallback;

    private ThreadPreview mConversation;

    private ConversationActivityView mConversationActivityView;

    private Context mContext;

    /**
     * Cursor for paging older messages. It is set from each response's updated last timestamp and
     * passed back as the start of the next older fetch.
     */
    private double mNewLastTimestamp;

    /**
     * Holds messages plus inserted marker rows (privacy notice, new-message banner). The adapter
     * is built over its objects list, so each direct edit must be followed by an adapter notify.
     */
    private APIObjectList mMessagesList;

    /**
     * Count of unread messages used to place the banner; reset to zero once the banner is removed.
     */
    private int mUnreadCount;

    /**
     * True while the server reports that older pages remain; the privacy notice waits until it is
     * false.
     */
    private boolean mShouldLoadMoreMessages;

    /**
     * For non-parent sessions, a conversation whose audience starts with this prefix gets a
     * replies view with replying disabled.
     */
    private String SCHOOL_WIDE_ANNOUNCEMENT_PREFIX = "admin";

    public ConversationPresenterImpl(Context context, ConversationActivityView converstionActivityView) {
        mContext = context;
        mConversationActivityView = converstionActivityView;
    }

    // region -- Private helper methods --

    private void addNewMessageBanner() {
        // The banner goes above the last unread messages, clamped at zero when the unread count
        // exceeds the list size. Example: 5 rows and 2 unread give index 3, so the banner sits
        // before the two newest rows.
        int newMessageIndex = Math.max(mMessagesList.size() - mUnreadCount, 0);
        mMessagesList.objects.add(newMessageIndex, new ConversationAdapter.NewMessageBanner());
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void addPrivacyNotice() {
        // Inserts the notice at the top only if it is not already there. The caller ensures the
        // list is non-empty, and without an adapter nothing is inserted.
        if (!(mMessagesList.objects.get(0) instanceof ConversationAdapter.PrivacyNotice) &&
                mAdapter != null) {
            mMessagesList.objects.add(0, new ConversationAdapter.PrivacyNotice());
            mAdapter.notifyItemInserted(0);
        }
    }

    private void handleEmptyState() {
        // Any previous empty state is hidden first, so parent sessions end up with none.
        removeEmptyState();
        Session sesh = Session.getInstance();

        // Teachers get an empty state by thread kind: class-audience announcements, other
        // announcements, or a family message thread. Classroom and student sessions share one
        // state.
        if (sesh.isTeacherSession()) {
            if (isAnnouncement()) {
                if (mConversation.audience.equals("class")) {
                    showEmptyState(EmptyState.Type.TEACHER_NO_STUDENT_ANNOUNCEMENTS);
                } else {
                    showEmptyState(EmptyState.Type.TEACHER_NO_FAMILY_ANNOUNCEMENTS);
                }
            } else {
                showEmptyState(EmptyState.Type.TEACHER_NO_MESSAGES_WITH_FAMILY);
            }
        } else if (sesh.isClassroomSession() ||
                sesh.isStudentSession()) {
            showEmptyState(EmptyState.Type.STUDENT_NO_ANNOUNCEMENTS);
        }
    }

    private boolean isAnnouncement() {
        // A thread with no member list or no other participant is handled as an announcement.
        return (mConversation.membersList == null ||
                mConversation.getOtherParticipant() == null);
    }

    private void removeNewMessageBanner() {
        // Mirrors addNewMessageBanner after its insert grew the list by one. Example: 5 messages
        // and 2 unread put the banner at index 3 in a 6-row list, and 6 - 2 - 1 gives 3 again. The
        // row type is checked so that nothing but the banner is removed.
        int newMessageIndex = Math.max(mMessagesList.size() - mUnreadCount - 1, 0);
        if (newMessageIndex < mMessagesList.size() &&
                mMessagesList.objects.get(newMessageIndex) instanceof ConversationAdapter.NewMessageBanner) {
            mMessagesList.objects.remove(newMessageIndex);
            mAdapter.notifyItemRemoved(newMessageIndex);
            mUnreadCount = 0;
        }
    }

    private void setupFooterView() {
        // Parents get a replies view governed by the thread's reply flag. Other sessions get a
        // read-only replies view for school-wide audiences and otherwise the regular footer, told
        // whether the thread is an announcement.
        if (Session.getInstance().isParentSession()) {  // For family
            setupRepliesView();
        } else {    // For classroom and teacher
            boolean isAnnouncement = isAnnouncement();

            if (mConversation.audience.startsWith(SCHOOL_WIDE_ANNOUNCEMENT_PREFIX)) {
                    mConversationActivityView.displayRepliesView(mConversation, true);
            } else {
                mConversationActivityView.displayFooterView(isAnnouncement);
            }
        }
    }

    private void setupRepliesView() {
        // The hint is set only when replies are allowed.
        mConversationActivityView.displayRepliesView(mConversation, isReplyDisabled());

        if (!isReplyDisabled()) {
            mConversationActivityView.setSendMessageHintText(getSendMessageHintText());
        }
    }

    private boolean shouldAddPrivacyNotice() {
        // Shown only on non-announcement threads that have messages and no older page left, which
        // puts it above the oldest message.
        return !isAnnouncement() && !mMessagesList.isEmpty()
                && !mShouldLoadMoreMessages;
    }

    private void updateNewLastTimestamp(ConversationMessagesResponse response,
                                        int numMessagesToLoad) {
        // The new cursor is taken as-is from the response.
        mNewLastTimestamp = response.updatedLastTimestamp;
    }

    // endregion

    // region -- Public methods used by add attachment flow --

    @Override
    public void addAttachmentToMessage(int position, Item item) {
        // The position must point at a ConversationMessage, not at a notice or banner row, or the
        // cast fails.
        ConversationMessage message = (ConversationMessage) mMessagesList.get(position);

        NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mConversationActivityView.updateUiOnSendMessageFailure(error);
            }

            @Override
            public void success(EmptyResponse response) {
                // The attachment is set locally only after the server accepts it.
                message.setAttachment(item);
                mAdapter.notifyItemChanged(position);
            }

        };

        // The message's creation date is sent along with the conversation and item ids.
        NetworkAdaptor.addConversationMessageAttachment(mConversation.conversationId,
                item.itemId, message.createDate, callback);
    }

    @Override
    public void reloadMessageAttachment(int position, Item item) {
        ((ConversationMessage) mMessagesList.get(position)).setAttachment(item);
        mAdapter.notifyItemChanged(position);
    }

    // endregion

    // region -- Overrides from ConversationPresenter --

    @Override
    public void addMessageToList(ConversationMessage message) {
        // With no loaded list there is nothing to append to, so the whole thread is fetched
        // instead.
        if (mMessagesList == null || mMessagesList.isEmpty()) {
            fetchConversationMessages();
        } else {
            mMessagesList.addObject(message);
        }
    }

    @Override
    public void bindRecyclerView() {
        // A fresh adapter is made over the current objects list each time, so the list must be
        // loaded before binding.
        mAdapter = new ConversationAdapter(mContext, mMessagesList.objects, mConversation, this);
        mConversationActivityView.bindRecyclerView(mAdapter);
    }

    @Override
    public void didDeleteMessage(ConversationMessage message) {
        // The index is read before removal, since after it indexOf would no longer find the
        // message.
        int index = mMessagesList.objects.indexOf(message);
        mMessagesList.removeObject(message);
        mAdapter.notifyItemRemoved(index);
    }

    @Override
    public void didEditMessageAttachment(Item item) {
        mConversationActivityView.didTapEditMessageAttachment(item);
    }

    @Override
    public void didTapAddAttachment() {
        mConversationActivityView.startNewItemFlowForMessageAttachment();
    }

    @Override
    public void fetchConversationMessages() {
        // The previous main fetch's callback is cancelled before a new one replaces it.
        if (mCallback != null) {
            mCallback.cancel();
        }

        // Without a thread nothing is requested, though any earlier fetch is still cancelled.
        if (mConversation == null) {
            return;
        }

        // Captured so that a response arriving after the user switched threads can be recognised
        // and dropped.
        final String conversationIdToLoad = mConversation.conversationId;
        mCallback = new NetworkAdaptor.APICallback<ConversationMessagesResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mConversationActivityView.updateUiOnFetchMessagesFailure(error);
                mConversationActivityView.showSnackbar(R.string.conversation_message_loading_error, Snackbar.LENGTH_LONG);
                Log.e(LOG_TAG, "fail - messages not retrieved");
            }

            @Override
            public void success(ConversationMessagesResponse response) {
                // Currently viewed conversation is not the same as the one fetching for so ignore.
                if (mConversation == null ||
                        !mConversation.conversationId.equals(conversationIdToLoad)) {
                    return;
                }

                // The response list replaces the old one, and the adapter is rebuilt over it
                // below.
                mMessagesList = response.messagesList;
                mShouldLoadMoreMessages = response.hasMoreMessages;
                if (mMessagesList.isEmpty()) {
                    handleEmptyState();
                } else {
                    removeEmptyState();
                }

                // Order matters here. The adapter must be bound before the notice and banner are
                // inserted, because addPrivacyNotice does nothing without an adapter. The banner
                // is added after the notice so that its index counts from the full list.
                updateNewLastTimestamp(response, NUM_MESSAGES_TO_LOAD);
                populateConversationAdapter();
                if (shouldAddPrivacyNotice()) {
                    addPrivacyNotice();
                }
                if (mUnreadCount > 0) {
                    addNewMessageBanner();
                }
                setupFooterView();
                mConversationActivityView.updateUiOnFetchMessagesSuccess();
                ConversationAdapter.setMessageInFocus(false);

                // Opening the thread clears its unread badge. Families remove this conversation's
                // count from the map and recompute the total; other sessions push a cleared badge.
                if (Session.getInstance().isParentSession()) { // For family
                    FamilyNotificationCountManager notificationCountManager =
                            FamilyNotificationCountManager.getInstance();
                    Map totalCount = notificationCountManager.removeCountFromConversationCountMap(
                            getConversationId());
                    notificationCountManager.updateTotalUnreadConversationMessagesCount(totalCount);
                } else { // For class, teacher
                    ClassNotificationCountManager.getInstance().pushOnConversationBadgeCountCleared(getConversationId());
                }

                // Refresh the dashboard info shortly after opening school announcements
                if (mConversation.isSchoolAnnouncementsConversation()) {
                    // The no-argument Handler uses the calling thread's looper. The refresh runs
                    // 3000 ms later, and its callbacks ignore the outcome.
                    Handler handler = new Handler();

                    handler.postDelayed(() -> {
                        Session session = Session.getInstance();
                        session.refreshDashboardInfo(new Session.SessionRefreshCallback() {
                            @Override
                            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {

                            }

                            @Override
                            public void sessionDidMergeDashboardInfo() {

                            }

                            @Override
                            public void sessionWillMergeDashboardInfo() {

                            }
                        });
                    }, 3000);
                }
            }
        };
        setNetworkAdapterCallback(mCallback);
        mConversationActivityView.setCenterTitleTextForConversation(mConversation.title);

        // Starts from timestamp zero and asks for one page; parent sessions use the family
        // endpoint.
        if (Session.getInstance().isParentSession()) {
            NetworkAdaptor.getFamilyConversationMessages(mConversation.conversationId,
                    0, NUM_MESSAGES_TO_LOAD, mCallback);
        } else {
            NetworkAdaptor.getClassConversationMessages(mConversation.conversationId,
                    0, NUM_MESSAGES_TO_LOAD, mCallback);
        }
    }

    @Override
    public void fetchNewConversationMessages() {
        // Unlike the main fetch, this callback is not kept, so a later fetch cannot cancel it.
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<ConversationMessagesResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mConversationActivityView.updateUiOnFetchNewMessagesFailure(error);
                Log.d(LOG_TAG, "load fail - failed to get newer messages");
            }

            @Override
            public void success(ConversationMessagesResponse response) {
                // Newer items are inserted at size minus one, and that position together with the
                // item count goes to the view. Example: with 12 rows and 3 new messages, the
                // position is 11.
                int lastIndex = (mMessagesList.size() - 1);
                List<ConversationMessage> moreItems = response.messagesList.objects;
                mMessagesList.addObjects(lastIndex, moreItems);

                mNewLastTimestamp = response.updatedLastTimestamp;

                Log.d(LOG_TAG, "last index = " + lastIndex);
                int numItemsLoaded = Math.abs(lastIndex + 1 - moreItems.size());
                Log.i(LOG_TAG, "fetched " + moreItems.size() + " new messages");
                mConversationActivityView.updateUiOnFetchNewMessagesSuccess(lastIndex, moreItems.size());
            }
        };

        setNetworkAdapterCallback(callback);
        // Uses the class endpoint for every session type, passing zero for both start and count.
        NetworkAdaptor.getClassConversationMessages(mConversation.conversationId,
                0, 0, callback);
    }

    @Override
    public void fetchOlderConversationMessages() {
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<ConversationMessagesResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mConversationActivityView.updateUiOnFetchOlderMessagesFailure(error);
            }

            @Override
            public void success(ConversationMessagesResponse response) {
                List<ConversationMessage> moreItems = response.messagesList.objects;
                // hasMoreMessages is updated for every page, including an empty one.
                if (!moreItems.isEmpty()) {
                    // Older messages go at index 0, ahead of the existing rows.
                    mMessagesList.addObjects(0, moreItems);
                }
                mShouldLoadMoreMessages = response.hasMoreMessages;

                updateNewLastTimestamp(response, NUM_MESSAGES_TO_LOAD);
                if (shouldAddPrivacyNotice()) {
                    addPrivacyNotice();
                }
                mConversationActivityView.updateUiOnFetchOlderMessagesSuccess(moreItems.size());
            }
        };

        setNetworkAdapterCallback(callback);
        // When the server has said no older pages remain, no request is made and the view is told
        // instead.
        if (mShouldLoadMoreMessages) {
            if (Session.getInstance().isParentSession()) {
                NetworkAdaptor.getFamilyConversationMessages(mConversation.conversationId,
                        mNewLastTimestamp, NUM_MESSAGES_TO_LOAD, callback);
            } else {
                NetworkAdaptor.getClassConversationMessages(mConversation.conversationId,
                        mNewLastTimestamp, NUM_MESSAGES_TO_LOAD, callback);
            }
        } else {
            mConversationActivityView.updateUiOnNoMoreMessagesToLoad();
        }
    }

    @Override
    public String getConversationId() {
        // Null when no thread is set; the getters below assume that a thread is set.
        if (mConversation != null) {
            return mConversation.conversationId;
        }

        return null;
    }

    @Override
    public String getConversationSubtitle() {
        return mConversation.subtitle;
    }

    @Override
    public String getConversationTitle() {
        return mConversation.title;
    }

    @Override
    public int getConversationUnreadCount() {
        return mUnreadCount;
    }

    @Override
    public double getNewLastTimestamp() {
        return mNewLastTimestamp;
    }

    @Override
    public int getSendMessageCharLimit() {
        // Falls back to the default limit when the session has no object creation limits.
        return Session.getInstance().getUserInfo().objectCreationLimits != null
                ? Session.getInstance().getUserInfo().objectCreationLimits.messageCharLimit : ObjectCreationLimits.DEFAULT_MESSAGE_CHAR_LIMIT;
    }

    @Override
    public String getSendMessageHintText() {
        // Example: a thread titled "Room 5" gives the hint "Message Room 5".
        return "Message " + mConversation.title;
    }

    @Override
    public boolean isReplyDisabled() {
        // Replies are disabled whenever the thread's parent-reply flag is false.
        return !mConversation.isParentReplyEnabled;
    }

    @Override
    public void populateConversationAdapter() {
        if (mMessagesList == null || mMessagesList.isEmpty()) {
            // The conversation is new and has no messages yet.
            bindRecyclerView();
        } else {
            // The conversation has messages; display them.
            bindRecyclerView();
        }
    }

    @Override
    public void removeEmptyState() {
        mConversationActivityView.hideEmptyState();
    }

    @Override
    public void sendMessage(String messageText, Item draftAttachment) {
        // The trimmed text is what gets sent; whether sending is allowed is decided by the view.
        messageText = messageText.trim();
        if (!mConversationActivityView.canSendMessage()) {
            mConversationActivityView.showSnackbar(R.string.conversation_empty_message_snackbar, Snackbar.LENGTH_SHORT);
            mConversationActivityView.updateUiOnSendMessageFailure(null);
            return;
        }
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<SendConversationMessageResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mConversationActivityView.updateUiOnSendMessageFailure(error);
            }

            @Override
            public void success(SendConversationMessageResponse response) {
                // The server's message gets the local draft attachment, then is appended, and its
                // index, the last row, is passed to the view.
                ConversationMessage message = response.message;
                message.setAttachment(draftAttachment);
                addMessageToList(message);
                mConversationActivityView.updateUiOnSendMessageSuccess(mMessagesList.size() - 1);
            }
        };

        // The empty state and the new-message banner are removed before the request, so the banner
        // disappears as soon as the user sends.
        removeEmptyState();
        removeNewMessageBanner();
        setNetworkAdapterCallback(callback);
        // No draft means a null attachment id.
        String messageAttachmentId = (draftAttachment != null)
                                    ? draftAttachment.itemId
                                    : null;

        NetworkAdaptor.sendConversationMessage(mConversation.conversationId,
                messageText, messageAttachmentId, callback);
    }

    @Override
    public void setConversation(ThreadPreview conversation) {
        mConversation = conversation;
    }

    @Override
    public void setConversationUnreadCount(int count) {
        // Must be set before fetchConversationMessages for the banner to appear.
        mUnreadCount = count;
    }

    @Override
    public void showEmptyState(EmptyState.Type type) {
        mConversationActivityView.showEmptyState(type);
    }

    // endregion
}
