/*
 * Runs the two network requests of the prompt create-or-edit screen and forwards each outcome to
 * the view through CreateOrEditPromptCallback: loading prompt-library info for the session's
 * current class, and saving a prompt. Each method passes its previous callback to cancelRequest,
 * builds a new one, registers it with setNetworkAdapterCallback and then starts the request.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.AudioDraftObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CreateOrEditPromptPresenter extends NetworkPresenterImpl {
    private CreateOrEditPromptCallback mViewCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mCreateOrEditPromptAPICallback;
    private NetworkAdaptor.APICallback<PromptLibraryInfoResponse> mLibraryInfoCallback;

    /**
     * One success and one failure method per request; the view gets exactly one of the pair for
     * each response.
     */
    interface CreateOrEditPromptCallback {
        void savingPromptDidFail(NetworkAdaptor.Error error);
        void savingPromptDidSucceed(Prompt prompt);
        void loadingLibraryInfoDidFail(NetworkAdaptor.Error error);
        void loadingLibraryInfoDidSucceed(PromptLibraryInfoResponse response);
    }

    public CreateOrEditPromptPresenter(CreateOrEditPromptCallback callback) {
        mViewCallback = callback;
    }

    public void loadLibraryInfo() {
        cancelRequest(mLibraryInfoCallback);
        mLibraryInfoCallback = new NetworkAdaptor.APICallback<PromptLibraryInfoResponse>() {
            @Override
            public void success(PromptLibraryInfoResponse promptLibraryInfoResponse) {
                mViewCallback.loadingLibraryInfoDidSucceed(promptLibraryInfoResponse);
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.loadingLibraryInfoDidFail(error);
            }
        };

        setNetworkAdapterCallback(mLibraryInfoCallback);
        // The class id comes from the session, not from a prompt, so the library info always
        // belongs to the current class.
        NetworkAdaptor.getPromptLibraryInfo(Session.getInstance().getClassObject().classId, mLibraryInfoCallback);
    }

    /**
     * Serves both create and edit: a prompt with a null id is created, while one with an id
     * updates that prompt.
     */
    public void createOrEditPrompt(Prompt prompt, AudioDraftObject draftAudioFile, boolean shouldSendAlert) {
        cancelRequest(mCreateOrEditPromptAPICallback);

        mCreateOrEditPromptAPICallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse promptResponse) {
                // Only the prompt inside the response is passed on to the view.
                mViewCallback.savingPromptDidSucceed(promptResponse.prompt);
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.savingPromptDidFail(error);
            }
        };

        setNetworkAdapterCallback(mCreateOrEditPromptAPICallback);
        NetworkAdaptor.createOrEditPrompt(
                (prompt.id() == null), // create
                prompt.classId,
                prompt.id(),
                prompt.name,
                prompt.publishDate,
                prompt.text,
                prompt.teacherNotes,
                prompt.getExampleItemId(),
                prompt.getTemplateItemId(),
                prompt.getAssigneeIds(),
                prompt.assignedToEntireClass,
                prompt.getSkillIds(),
                prompt.getFolderIds(),
                false,
                prompt.gradeLevels,
                prompt.getSubjectKeyIDsCopy(),
                null,
                draftAudioFile,
                shouldSendAlert,
                mCreateOrEditPromptAPICallback);
    }
}
