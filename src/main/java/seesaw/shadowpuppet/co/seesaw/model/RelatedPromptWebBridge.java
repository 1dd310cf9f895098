/*
 * Parses JSON messages from the related-prompts WebView into PromptLibraryBridgePayload objects
 * with Gson and routes each by its action string to the hosting activity. The generic bound makes
 * the activity both an Activity, for runOnUiThread, and a WebBridgeCallback, for the handlers.
 * Only four actions are recognised; any other action calls didReceiveUnknownAction with no
 * payload.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;

public class RelatedPromptWebBridge<A extends Activity & RelatedPromptWebBridge.WebBridgeCallback> implements JavascriptInterface {

    private A mActivity;
    /**
     * Last parsed payload, assigned on the bridge thread before the dispatch is posted.
     */
    private PromptLibraryBridgePayload mPayload;

    public interface WebBridgeCallback {
        void didTapViewRelatedPromptDetails(PromptLibraryBridgePayload payload);

        void didTapRelatedPromptBookmark(PromptLibraryBridgePayload payload);

        void didTapPublicProfileLinkFromRelatedPrompt(PromptLibraryBridgePayload payload);

        void didTapShowCollectionPickerForRelatedPrompt(PromptLibraryBridgePayload payload);

        void didReceiveUnknownAction();
    }

    public RelatedPromptWebBridge(A activity) {
        mActivity = activity;
    }

    /**
     * Invoked by the WebView on its bridge thread; the callback runs later on the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void processPromptLibraryMessage(String messageBody) {

        final PromptLibraryBridgePayload payload = new Gson().fromJson(messageBody, PromptLibraryBridgePayload.class);
        mPayload = payload;
        mActivity.runOnUiThread(() -> {
            // Switches on the captured local payload rather than mPayload, so a later message
            // cannot change the action this task dispatches.
            switch (payload.action) {
                case "viewPromptDetails":
                    ((WebBridgeCallback) mActivity).didTapViewRelatedPromptDetails(payload);
                    break;
                case "bookmarkPrompt":
                    ((WebBridgeCallback) mActivity).didTapRelatedPromptBookmark(payload);
                    break;
                case "showCollectionPickerForPrompt":
                    ((WebBridgeCallback) mActivity).didTapShowCollectionPickerForRelatedPrompt(payload);
                    break;
                // goToPublicProfile is the only action here with no counterpart in
                // PromptLibraryWebBridge.
                case "goToPublicProfile":
                    ((WebBridgeCallback) mActivity).didTapPublicProfileLinkFromRelatedPrompt(payload);
                    break;

                default:
                    ((WebBridgeCallback) mActivity).didReceiveUnknownAction();
                    break;
            }
        });
    }

    /**
     * Required by implementing the JavascriptInterface annotation type as an interface; returns
     * null.
     */
    @Override
    @JavascriptInterface
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
