/*
 * Contract for fetching one chat message's translation; the result arrives through the given
 * callback rather than as a return value.
 */
package seesaw.shadowpuppet.co.seesaw.translation.presenter;

import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.translation.SingleTextTranslationCallback;

public interface TranslationPresenter {
    void fetchTranslatedChatMessage(ConversationMessage conversationMessage, SingleTextTranslationCallback translationCallback);
}
