/*
 * Sends org-library requests for the prompt screen and relays their outcome to the callback given
 * at construction. Each call cancels the pending request of the same kind and builds a fresh
 * NetworkAdaptor callback that forwards success or failure to mCallback. It registers that
 * callback through the base class, then starts the call. Submission sends the school levels,
 * subject key IDs, organization IDs and district IDs, each flattened to a single string.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptSubmissionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PublishPromptToOrgPresenter extends PublishPromptPresenter {
    /**
     * Each field holds the callback of the most recent request of its kind, so the next call of
     * the same kind can cancel it.
     */
    private NetworkAdaptor.APICallback<PromptResponse> mRemovalCallback;
    private NetworkAdaptor.APICallback<PromptSubmissionResponse> mContributeCallback;

    /**
     * Constructor
     *
     * @param callback The callback to receive event updates
     */
    public PublishPromptToOrgPresenter(PublishPromptPresenterCallback callback) {
        // mCallback is the base-class field that both request callbacks report to.
        mCallback = callback;
    }

    @Override
    public void removePromptSubmissionForPublishing(String promptID) {
        // Cancelling the earlier removal first keeps a late reply to an old request from reaching
        // the view after a newer one has started.
        cancelRequest(mRemovalCallback);

        mRemovalCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse result) {
                // Hands over the prompt returned by the server, which the fragment stores as its
                // new mPrompt.
                mCallback.promptRemovalDidSucceed(result.prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.promptRemovalDidFail(error);
            }
        };

        // The callback is registered with the base class before the network call starts.
        setNetworkAdapterCallback(mRemovalCallback);

        NetworkAdaptor.removePromptFromOrgLibrary(promptID, mRemovalCallback);
    }

    @Override
    public void submitPromptForPublishing(String promptID, List<String> schoolLevels, List<Subject> subjectList, List<String> organizationIDs,
                                          List<String> districtIDs) {
        // Same cancel-then-replace pattern as removal, but tracked separately, so a pending
        // removal is not cancelled by a submission.
        cancelRequest(mContributeCallback);

        mContributeCallback = new NetworkAdaptor.APICallback<PromptSubmissionResponse>() {
            @Override
            public void success(PromptSubmissionResponse result) {
                mCallback.promptPublishDidSucceed(result.successTitle, result.successMessage, result.prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.promptPublishDidFail(error);
            }
        };
        setNetworkAdapterCallback(mContributeCallback);

        // Replacing subject objects with their corresponding key IDs.
        List<String> subjectKeyIDs = Prompt.getSubjectKeyIDsCopyFromSubjects(subjectList);

        // Every list, including the subject key IDs, is joined through StringUtils with "," as
        // separator, and NetworkAdaptor receives those strings rather than the lists.
        String schoolLevelsString = StringUtils.getConcatenatedStringFromStrings(schoolLevels, ",");
        String subjectsString = StringUtils.getConcatenatedStringFromStrings(subjectKeyIDs, ",");

        String districtIDsString = StringUtils.getConcatenatedStringFromStrings(districtIDs, ",");
        String orgIDsString = StringUtils.getConcatenatedStringFromStrings(organizationIDs, ",");

        NetworkAdaptor.submitPromptToOrgLibrary(promptID, schoolLevelsString, subjectsString,
                orgIDsString, districtIDsString, mContributeCallback);
    }
}
