/*
 * Receives JSON messages posted from a WebView page's JavaScript, parses each into a
 * PromptLibraryBridgePayload with Gson, and hands it to the hosting activity on the UI thread. The
 * generic bound requires the activity to be both an Activity, which supplies runOnUiThread, and a
 * WebBridgeCallback, which supplies the handlers. Each message's action string selects exactly one
 * callback, and any action not listed goes to didReceiveUnknownAction, which gets no payload.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;

public class PromptLibraryWebBridge<A extends Activity & PromptLibraryWebBridge.WebBridgeCallback> implements JavascriptInterface {
    private A mActivity;
    /**
     * Holds the last payload dispatched; it is assigned inside the posted UI-thread task, so it
     * changes in the order the tasks run on the UI thread.
     */
    private PromptLibraryBridgePayload mPayload;

    /**
     * Handlers the activity implements, one per recognised web action, each receiving the full
     * parsed payload.
     */
    public interface WebBridgeCallback {
        void didTapViewPromptDetails(PromptLibraryBridgePayload payload);
        void didTapCreateNewPrompt(PromptLibraryBridgePayload payload);
        void didTapBookmark(PromptLibraryBridgePayload payload);
        void didTapShowCollectionPicker(PromptLibraryBridgePayload payload);
        void didTapViewCollectionMenu(PromptLibraryBridgePayload payload);
        void didTapCreateNewCollection(PromptLibraryBridgePayload payload);
        void didTapMyProfileMenu(PromptLibraryBridgePayload payload);
        void didTapViewSubjectDropdown(PromptLibraryBridgePayload payload);
        void didTapViewGradeLevelDropdown(PromptLibraryBridgePayload payload);
        void didTapViewSchoolOrDistrictDropdown(PromptLibraryBridgePayload payload);
        void didTapBrowseSeesawLibraryPromo(PromptLibraryBridgePayload payload);
        void didTapOtherUserPublicProfileMenu(PromptLibraryBridgePayload payload);
        void didTapSharePrompt(PromptLibraryBridgePayload payload);
        void didReceiveUnknownAction();
    }

    public PromptLibraryWebBridge(A activity) {
        mActivity = activity;
    }

    /**
     * WebView calls this on its own bridge thread rather than the UI thread, so the JSON is parsed
     * here and only the dispatch is posted with runOnUiThread.
     */
    @android.webkit.JavascriptInterface
    public void processPromptLibraryMessage(String messageBody) {
        final PromptLibraryBridgePayload payload = new Gson().fromJson(messageBody, PromptLibraryBridgePayload.class);
        mActivity.runOnUiThread(() -> {
            mPayload = payload;
            // Matching is exact and case-sensitive; an action differing only in case falls through
            // to the default branch.
            switch (mPayload.action) {
                case "viewPromptDetails":
                    ((WebBridgeCallback)mActivity).didTapViewPromptDetails(mPayload);
                    break;
                case "createNewPrompt":
                    ((WebBridgeCallback)mActivity).didTapCreateNewPrompt(mPayload);
                    break;
                case "bookmarkPrompt":
                    ((WebBridgeCallback)mActivity).didTapBookmark(mPayload);
                    break;
                case "showCollectionPickerForPrompt":
                    ((WebBridgeCallback)mActivity).didTapShowCollectionPicker(mPayload);
                    break;
                case "viewCollectionMenu":
                    ((WebBridgeCallback)mActivity).didTapViewCollectionMenu(mPayload);
                    break;
                case "createNewCollection":
                    ((WebBridgeCallback)mActivity).didTapCreateNewCollection(mPayload);
                    break;
                // The action viewPublicProfileMenu is routed to didTapMyProfileMenu, while
                // viewOtherUserPublicProfileMenu below has its own handler.
                case "viewPublicProfileMenu":
                    ((WebBridgeCallback)mActivity).didTapMyProfileMenu(mPayload);
                    break;
                case "viewSubjectDropdown":
                    ((WebBridgeCallback)mActivity).didTapViewSubjectDropdown(mPayload);
                    break;
                case "viewGradeLevelDropdown":
                    ((WebBridgeCallback)mActivity).didTapViewGradeLevelDropdown(mPayload);
                    break;
                case "viewSchoolOrDistrictDropdown":
                    ((WebBridgeCallback)mActivity).didTapViewSchoolOrDistrictDropdown(mPayload);
                    break;
                // The action goToTab is delivered as didTapBrowseSeesawLibraryPromo.
                case "goToTab":
                    ((WebBridgeCallback)mActivity).didTapBrowseSeesawLibraryPromo(mPayload);
                    break;
                case "viewOtherUserPublicProfileMenu":
                    ((WebBridgeCallback)mActivity).didTapOtherUserPublicProfileMenu(mPayload);
                    break;
                case "sharePrompt":
                    ((WebBridgeCallback)mActivity).didTapSharePrompt(mPayload);
                    break;
                // Any action not matched above ends here, and the payload is not passed on.
                default:
                    ((WebBridgeCallback)mActivity).didReceiveUnknownAction();
                    break;
            }
        });
    }

    /**
     * Implementing the JavascriptInterface annotation type as an interface requires this
     * Annotation method; it returns null.
     */
    @Override
    @JavascriptInterface
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
