/*
 * Fetches a prompt's share payload over NetworkAdaptor and reports to a caller-supplied callback,
 * either as the whole share info or as just its student link. Both fetch methods store their
 * request callback in one shared field and cancel whatever it holds before starting. Starting
 * either fetch therefore abandons a pending request of either kind, and only the most recent call
 * reports back.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptGetStudentLinkPresenter extends NetworkPresenterImpl {
    private PromptGetStudentLinkCallback mCallback;

    public PromptGetStudentLinkPresenter(PromptGetStudentLinkCallback callback) {
        mCallback = callback;
    }

    /**
     * Holds the single in-flight share-payload request; each fetch replaces it, so cancelRequest
     * always targets the latest one.
     */
    private NetworkAdaptor.APICallback<PromptSharePayload> mSharePayloadCallback;

    public void fetchPromptShareInfo(String promptId) {
        cancelRequest(mSharePayloadCallback);

        mSharePayloadCallback = new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.fetchPromptShareInfoDidFail(error);
            }

            @Override
            public void success(PromptSharePayload response) {
                mCallback.fetchPromptShareInfoDidSucceed(response.mShareBody);
            }
        };

        NetworkAdaptor.getPromptSharePayload(promptId, false, mSharePayloadCallback);
    }

    public void fetchPromptStudentLink(String promptId) {
        cancelRequest(mSharePayloadCallback);

        mSharePayloadCallback = new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.fetchPromptStudentLinkDidFail(error);
            }

            @Override
            public void success(PromptSharePayload response) {
                // Same endpoint and flag as fetchPromptShareInfo, but success passes on only the
                // studentLink field of mShareBody.
                mCallback.fetchPromptStudentLinkDidSucceed(response.mShareBody.studentLink);
            }
        };

        NetworkAdaptor.getPromptSharePayload(promptId, false, mSharePayloadCallback);
    }

    /**
     * Each fetch method reports through exactly one of its own succeed/fail pair.
     */
    public interface PromptGetStudentLinkCallback {
        void fetchPromptShareInfoDidSucceed(PromptSharePayload.PromptShareInfo promptShareInfo);
        void fetchPromptShareInfoDidFail(NetworkAdaptor.Error error);

        void fetchPromptStudentLinkDidSucceed(String studentLink);
        void fetchPromptStudentLinkDidFail(NetworkAdaptor.Error error);
    }
}
