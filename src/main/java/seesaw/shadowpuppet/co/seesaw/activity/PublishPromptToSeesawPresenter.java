/*
 * Sends public-library submission and removal requests and relays their results to the callback
 * given at construction. Each call cancels the pending request of the same kind and builds a new
 * NetworkAdaptor callback forwarding to mCallback. It registers that callback through the base
 * class and then starts the call. Only the school levels and subject key IDs are sent, each joined
 * into one string.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptSubmissionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PublishPromptToSeesawPresenter extends PublishPromptPresenter {
    /**
     * The last removal and submission callbacks, kept so that a repeated call of the same kind can
     * cancel the pending one.
     */
    private NetworkAdaptor.APICallback<PromptResponse> mRemovalCallback;
    private NetworkAdaptor.APICallback<PromptSubmissionResponse> mSubmissionCallback;

    /**
     * Constructor
     *
     * @param callback The callback to receive event updates
     */
    public PublishPromptToSeesawPresenter(PublishPromptPresenterCallback callback) {
        mCallback = callback;
    }

    @Override
    public void removePromptSubmissionForPublishing(String promptID) {
        // Cancels only the earlier removal, so an in-flight submission is left running.
        cancelRequest(mRemovalCallback);

        mRemovalCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse result) {
                mCallback.promptRemovalDidSucceed(result.prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.promptRemovalDidFail(error);
            }
        };

        setNetworkAdapterCallback(mRemovalCallback);

        // One endpoint covers both a prompt still in the review queue and one already in the
        // public library.
        NetworkAdaptor.removePromptFromSubmissionQueueOrPublicLibrary(promptID, mRemovalCallback);
    }

    @Override
    public void submitPromptForPublishing(String promptID, List<String> schoolLevels, List<Subject> subjectList, List<String> organizationIDs,
                                          List<String> districtIDs) {
        // Replaces any pending submission callback before a new one is built.
        cancelRequest(mSubmissionCallback);

        mSubmissionCallback = new NetworkAdaptor.APICallback<PromptSubmissionResponse>() {
            @Override
            public void success(PromptSubmissionResponse result) {
                mCallback.promptPublishDidSucceed(result.successTitle, result.successMessage, result.prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.promptPublishDidFail(error);
            }
        };
        setNetworkAdapterCallback(mSubmissionCallback);

        // Replacing subject objects with their corresponding key IDs.
        List<String> subjectKeyIDs = Prompt.getSubjectKeyIDsCopyFromSubjects(subjectList);

        // The organizationIDs and districtIDs parameters are not sent; only school levels and
        // subject key IDs are joined with "," and passed to NetworkAdaptor.
        String schoolLevelsString = StringUtils.getConcatenatedStringFromStrings(schoolLevels, ",");
        String subjectsString = StringUtils.getConcatenatedStringFromStrings(subjectKeyIDs, ",");

        NetworkAdaptor.submitPromptToPublicLibrary(promptID, schoolLevelsString, subjectsString, mSubmissionCallback);
    }
}
