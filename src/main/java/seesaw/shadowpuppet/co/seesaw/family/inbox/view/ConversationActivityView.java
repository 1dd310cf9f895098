/*
 * UI contract for a single conversation screen. A presenter drives it through these callbacks for
 * the initial, new and older message fetches, for sending messages, for editing attachments, for
 * the replies and footer areas, and for the empty state. Each network result has a success method
 * and a failure method, and failures carry a NetworkAdaptor.Error. canSendMessage is the one
 * query, so the caller can ask the screen before it sends.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.view;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface ConversationActivityView {
    void displayRepliesView(ThreadPreview portrait, boolean visible);

    void setCenterTitleTextForConversation(String conversationTitle);

    void showDebugToast(String name, int constant);

    void setSendMessageHintText(String hintText);

    void showEmptyState(EmptyState.Type type);

    void hideEmptyState();

    void bindRecyclerView(RecyclerView.Adapter adapter);

    void displayFooterView(boolean visible);

    void didTapEditMessageAttachment(Item item);

    void startNewItemFlowForMessageAttachment();

    void updateUiOnSendMessageSuccess(int position);

    void showSnackbar(int stringResId, int length);

    void updateUiOnSendMessageFailure(NetworkAdaptor.Error error);

    void updateUiOnFetchMessagesSuccess();

    void updateUiOnFetchMessagesFailure(NetworkAdaptor.Error error);

    /**
     * Receives two separate counts, the messages already loaded and the newly arrived ones, so the
     * view can tell them apart.
     */
    void updateUiOnFetchNewMessagesSuccess(int loadedMessages, int newMessages);

    void updateUiOnFetchNewMessagesFailure(NetworkAdaptor.Error error);

    void updateUiOnNoMoreMessagesToLoad();

    void updateUiOnFetchOlderMessagesSuccess(int messages);

    void updateUiOnFetchOlderMessagesFailure(NetworkAdaptor.Error error);

    boolean canSendMessage();
}
