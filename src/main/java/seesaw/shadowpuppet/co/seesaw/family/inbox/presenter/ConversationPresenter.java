package seesaw.shadowpuppet.co.seesaw.family.inbox.presenter;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Presenter for one conversation: the thread shown, its paged messages (first page, newer and
 * older pages), sending, message attachments and the empty state. Network handling comes from
 * NetworkPresenter.
 */
public interface ConversationPresenter extends NetworkPresenter {

    void setConversation(ThreadPreview conversation);

    /**
     * Null while no conversation is set.
     */
    String getConversationId();

    String getConversationTitle();

    String getConversationSubtitle();

    int getConversationUnreadCount();

    void setConversationUnreadCount(int count);

    /**
     * Cursor of the latest page, from which older messages are requested.
     */
    double getNewLastTimestamp();

    int getSendMessageCharLimit();

    String getSendMessageHintText();

    boolean isReplyDisabled();

    void fetchConversationMessages();

    void fetchNewConversationMessages();

    void fetchOlderConversationMessages();

    /**
     * The attachment may be null.
     */
    void sendMessage(String messageText, Item draftAttachment);

    /**
     * The position counts the marker rows of the list too.
     */
    void addAttachmentToMessage(int position, Item item);

    void reloadMessageAttachment(int position, Item item);

    void addMessageToList(ConversationMessage message);

    void bindRecyclerView();

    void populateConversationAdapter();

    void showEmptyState(EmptyState.Type type);

    void removeEmptyState();
}
