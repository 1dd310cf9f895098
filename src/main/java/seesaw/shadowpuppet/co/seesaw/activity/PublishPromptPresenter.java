/*
 * Defines the network presenter contract for publishing a prompt with grade, subject, org and
 * district choices, or withdrawing its submission; results come back through the four-method
 * callback interface.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

abstract public class PublishPromptPresenter extends NetworkPresenterImpl {

    /**
     * Receives the success or failure of each request.
     */
    protected PublishPromptPresenterCallback mCallback;

    /**
     * The org and district id lists may be null, as the fragment's no-argument publish passes.
     */
    abstract public void submitPromptForPublishing(String promptId, List<String> gradeLevels, List<Subject> subjects,
                                                   List<String> orgIds, List<String> districtIds);

    abstract public void removePromptSubmissionForPublishing(String promptId);

    //  Interfaces
    interface PublishPromptPresenterCallback {

        void promptPublishDidSucceed(String successTitle, String successMessage, Prompt prompt);

        void promptPublishDidFail(NetworkAdaptor.Error error);

        void promptRemovalDidSucceed(Prompt prompt);

        void promptRemovalDidFail(NetworkAdaptor.Error error);
    }
}
