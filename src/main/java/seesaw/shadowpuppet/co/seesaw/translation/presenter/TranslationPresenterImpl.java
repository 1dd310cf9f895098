/*
 * Fetches a server translation of one family chat message into the device's language and stores
 * the result on the message object. fetchTranslatedChatMessage builds an API callback, hands it to
 * the base network presenter, then starts the request using the message's conversation id and
 * create date. On success the message stores the text, is marked as showing its translation, and
 * the caller's callback receives the text. On failure the message is marked as not showing a
 * translation and the caller's callback is never invoked.
 */
package seesaw.shadowpuppet.co.seesaw.translation.presenter;

import android.util.Log;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.translation.SingleTextTranslationCallback;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.SingleCommentTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.TranslationUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TranslationPresenterImpl extends NetworkPresenterImpl implements TranslationPresenter {

    private static final String LOG_TAG = "TranslationPresenterImpl";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void fetchTranslatedChatMessage(final ConversationMessage conversationMessage, final SingleTextTranslationCallback translationCallback) {

        NetworkAdaptor.APICallback responseCallback = new NetworkAdaptor.APICallback<SingleCommentTranslationResponse>() {

            @Override
            public void failure(final NetworkAdaptor.Error error) {

                conversationMessage.isShowingTranslatedText = false;
                Log.d(LOG_TAG, "translation fetch failed");
            }

            @Override
            public void success(SingleCommentTranslationResponse apiResponse) {

                final Translation translation = apiResponse.singleTranslation;
                final String translatedText = translation.text;

                // Set the translation to the model object.
                conversationMessage.setTranslatedText(translatedText);
                conversationMessage.isShowingTranslatedText = true;

                // return the translation state of the message to the caller, in order to be reflected in the UI (TextView).
                translationCallback.onTranslated(translatedText);

            }
        };

        // The message is identified by its conversation id plus create date, and the target
        // language is the device's current language code.
        String deviceLanguageCode = TranslationUtils.getDeviceLanguageCode();
        // The callback is registered with the base presenter before the request starts.
        setNetworkAdapterCallback(responseCallback);
        NetworkAdaptor.translateFamilyChatMessage(conversationMessage.conversationId, conversationMessage.createDate, deviceLanguageCode, responseCallback);
    }
}
