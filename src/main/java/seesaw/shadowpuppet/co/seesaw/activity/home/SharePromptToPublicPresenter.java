/*
 * Issues the two network requests behind the public share screen and reports each result to a
 * SharePromptTeachersCallback. Each method first passes its previous callback of the same kind to
 * cancelRequest. It then builds a fresh anonymous callback that forwards failure or success to the
 * view.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The Presenter for the {@link SharePromptToPublicFragment} class.
 */
public class SharePromptToPublicPresenter extends NetworkPresenterImpl {

    private SharePromptTeachersCallback mCallback;
    private NetworkAdaptor.APICallback<PromptSharePayload> mSharePayloadCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mPromptSubmissionPromptResponseCallback;

    public SharePromptToPublicPresenter(SharePromptTeachersCallback callback) {
        mCallback = callback;
    }

    public void fetchPromptShareInfo(Prompt prompt) {
        cancelRequest(mSharePayloadCallback);
        mSharePayloadCallback = new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.sharePromptInfoDidFail(error);
            }

            @Override
            public void success(PromptSharePayload responseData) {
                mCallback.sharePromptInfoDidSucceed(responseData.mShareBody);
            }
        };
        // The request carries the prompt id and the negation of isBookmarked(); on success, only
        // the payload's mShareBody reaches the view.
        NetworkAdaptor.getPromptSharePayload(prompt.promptId, !prompt.isBookmarked(), mSharePayloadCallback);
    }

    public void preparePromptSubmission(String promptId, PromptLibraryInfoResponse promptLibraryInfo) {
        cancelRequest(mPromptSubmissionPromptResponseCallback);
        mPromptSubmissionPromptResponseCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error e) {
                mCallback.preparePromptSubmissionDidFail(e);
            }

            @Override
            public void success(PromptResponse responseData) {
                // The library info is not sent with the request; it is captured from the arguments
                // and handed back unchanged alongside the freshly loaded prompt.
                mCallback.preparePromptSubmissionDidSucceed(responseData.prompt, promptLibraryInfo);
            }
        };
        // This callback is also given to the base presenter through setNetworkAdapterCallback
        // before the request starts.
        setNetworkAdapterCallback(mPromptSubmissionPromptResponseCallback);
        NetworkAdaptor.getUserPromptById(promptId, mPromptSubmissionPromptResponseCallback);
    }

    /**
     * Implemented by SharePromptToPublicFragment, which the presenter receives through its
     * constructor.
     */
    public interface SharePromptTeachersCallback {
        void preparePromptSubmissionDidSucceed(Prompt prompt, PromptLibraryInfoResponse promptLibraryInfo);

        void preparePromptSubmissionDidFail(NetworkAdaptor.Error error);

        void sharePromptInfoDidFail(NetworkAdaptor.Error error);

        void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo shareInfo);
    }
}
