/*
 * Loads one prompt by id and, when built to show responses, each assignee's response status, then
 * approves or rejects those responses through ApprovalController. reload picks one of two
 * NetworkAdaptor calls from the constructor flag. On success it stores the result before calling
 * didReload. Results of every network action go back through PromptDetailsCallback.
 * approveAllItemResponses depends on an earlier successful reload in responses mode.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptDetailsPresenter extends BasePromptPresenter {

    /**
     * Outcome hooks for the approve and reject actions, on top of the base reload hooks.
     */
    public interface PromptDetailsCallback
            extends BasePromptPresenterCallback {
        void didApproveAllItemResponses();

        void didFailToApproveAllItemResponses();

        void didRejectOrDeleteItemResponse();

        void didFailToRejectOrDeleteItemResponse();
    }

    /**
     * Set only by a successful reload while mIsShowingResponses is true; it stays null otherwise.
     */
    private List<PromptAssigneeStatusResponse> mAssigneeStatusResponses;
    private Prompt mPrompt;
    private PromptDetailsCallback mCallback;
    private String mPromptId;
    /**
     * Fixed at construction; it picks which endpoint reload uses.
     */
    private boolean mIsShowingResponses;

    public PromptDetailsPresenter(String promptId, boolean showSeenAndMissingResponses, PromptDetailsCallback callback) {
        mPromptId = promptId;
        mIsShowingResponses = showSeenAndMissingResponses;
        mCallback = callback;
    }

    public void approveAllItemResponses(Context context) {
        // Needs assignee statuses from a successful response-mode reload, else it throws.
        if (mAssigneeStatusResponses == null) {
            throw new RuntimeException("Do not call if response has not been returned yet");
        }
        List<Item> unapprovedResponses = PromptsUtils.getUnapprovedResponsesFromAssigneeStatusResponses(mAssigneeStatusResponses);
        // With nothing to approve, no request is sent and no callback fires.
        if (unapprovedResponses.isEmpty()) {
            return;
        }

        // One approval entry per unapproved response, carrying its id and version; for example,
        // three pending responses produce three entries sent in one approveObjects call for the
        // session's class.
        List<FeedObjectApprovalInfo> approvalInfos = new ArrayList<>();
        for (Item response : unapprovedResponses) {
            approvalInfos.add(new FeedObjectApprovalInfo(response.id(), response.version));
        }

        ApprovalController.approveObjects(
                context,
                approvalInfos,
                Session.getInstance().getClassObject().classId,
                () -> mCallback.didApproveAllItemResponses(),
                () -> {
                    mCallback.didFailToApproveAllItemResponses();
                }
        );
    }

    public List<PromptAssigneeStatusResponse> getAssigneeStatusResponses() {
        return mAssigneeStatusResponses;
    }

    public Prompt getPrompt() {
        return mPrompt;
    }

    public void rejectOrDeleteItemResponse(Item response, Context context, String rejectionReason) {
        // The item is wrapped as a FeedObject for ApprovalController, and rejectionReason is
        // passed through unchanged.
        FeedObject feedObjectForItemResponse = new FeedObject(response);
        ApprovalController.rejectOrDeleteObject(
                context,
                rejectionReason,
                feedObjectForItemResponse,
                () -> mCallback.didRejectOrDeleteItemResponse(),
                () -> mCallback.didFailToRejectOrDeleteItemResponse()
        );
    }

    @Override
    public void reload() {
        // willReload fires first, before either request starts.
        mCallback.willReload();
        if (mIsShowingResponses) {
            final NetworkAdaptor.APICallback<PromptDetailsResponse> apiCallback = new NetworkAdaptor.APICallback<PromptDetailsResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    if (mCallback != null) {
                        mCallback.didFailToReloadWithError(error);
                    }
                }

                @Override
                public void success(PromptDetailsResponse promptDetailsResponse) {
                    mPrompt = promptDetailsResponse.prompt;
                    mAssigneeStatusResponses = promptDetailsResponse.assigneeStatusResponses;
                    if (mCallback != null) {
                        mCallback.didReload();
                    }
                }
            };
            // Registered with the base presenter only on this branch; the prompt-only branch
            // passes its callback straight to the request.
            setNetworkAdapterCallback(apiCallback);
            Person person = Session.getInstance().getPerson();
            // A missing person sends a null person id instead of failing.
            String personId = person == null ? null : person.personId;
            NetworkAdaptor.getPromptDetailsWithResponses(mPromptId, personId, apiCallback);
        } else {
            final NetworkAdaptor.APICallback<PromptResponse> apiCallback =
                    new NetworkAdaptor.APICallback<PromptResponse>() {
                        @Override
                        public void failure(NetworkAdaptor.Error error) {
                            if (mCallback != null) {
                                mCallback.didFailToReloadWithError(error);
                            }
                        }

                        @Override
                        public void success(PromptResponse promptResponse) {
                            // Prompt-only mode refreshes mPrompt and leaves any stored assignee
                            // statuses untouched.
                            mPrompt = promptResponse.prompt;
                            if (mCallback != null) {
                                mCallback.didReload();
                            }
                        }
            };
            NetworkAdaptor.getUserPromptById(mPromptId, apiCallback);
        }
    }

    @Override
    protected BasePromptPresenterCallback getCallback() {
        return mCallback;
    }

    @Override
    protected void handleArchiveOrDeletePrompt(String promptResponse) {

    }
}
