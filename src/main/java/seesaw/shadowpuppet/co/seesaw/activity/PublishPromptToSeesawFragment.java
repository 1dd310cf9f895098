/*
 * Lets a user submit a prompt for review to the public library, or withdraw it from the queue or
 * the library. The base-class hooks are driven by the prompt's public submission status.
 * Not-submitted and rejected prompts offer contribution, while waiting or approved prompts offer
 * removal and lock the grade and subject pickers. A separate presenter performs the network calls
 * and reports back to this fragment.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * The fragment used by users who look into pushing a {@link Prompt}
 * to Seesaw library.
 */
public class PublishPromptToSeesawFragment extends PublishPromptFragment {
    private PublishPromptToSeesawPresenter mPublishPromptPresenter;

    public static PublishPromptToSeesawFragment newInstance(
            APIObjectList<Subject> subjectList,
            Prompt prompt,
            PublishPromptPresenterCallback callback) {
        // No school or district list is passed, since public-library submission has no per-school
        // targets.
        Bundle bundle = createArgs(subjectList, null, prompt, callback);
        PublishPromptToSeesawFragment fragment = new PublishPromptToSeesawFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getContributeButtonText() {
        return getString(R.string.publish_prompt_contribute_seesaw_activity);
    }

    @Override
    protected String getDisclaimerText() {
        return getString(R.string.publish_prompt_seesaw_disclaimer);
    }

    @Override
    protected PublishPromptPresenter getPublishPresenter() {
        return mPublishPromptPresenter;
    }

    @Override
    protected String getRemoveButtonText() {
        return getString(R.string.publish_prompt_remove_from_seesaw_library);
    }

    @Override
    protected String getStatusText() {
        // Maps each of the four public submission states to its status string; a rejected prompt
        // gets the edit-and-resubmit text.
        switch (mPrompt.getSubmissionStatus()) {
            case NOT_SUBMITTED:
                return getString(R.string.publish_prompt_not_submitted);
            case WAITING_FOR_APPROVAL:
                return getString(R.string.publish_prompt_waiting_for_approval);
            case REJECT:
                return getString(R.string.publish_prompt_edit_resubmit_activity);
            case APPROVED:
                return getString(R.string.publish_prompt_published);
        }

        return null;
    }

    @Override
    protected SubmissionState getSubmissionState() {
        // A rejected prompt is treated like an unsubmitted one and can be contributed again, while
        // one waiting for approval or already approved can only be removed.
        switch (mPrompt.getSubmissionStatus()) {
            case NOT_SUBMITTED:
            case REJECT:
                return SubmissionState.CONTRIBUTE;
            case APPROVED:
            case WAITING_FOR_APPROVAL:
                return SubmissionState.REMOVE;
        }

        return null;
    }

    @Override
    protected String getSubtitleText() {
        return getString(R.string.publish_prompt_seesaw_subtitle);
    }

    @Override
    protected String getUpdateButtonText() {
        // getSubmissionState in this class never returns UPDATE, so no update-button text is
        // supplied.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built after super.onCreate, with this fragment as its callback.
        mPublishPromptPresenter = new PublishPromptToSeesawPresenter(this);
    }

    @Override
    public void promptPublishDidSucceed(String title, String message, Prompt prompt) {
        super.promptPublishDidSucceed(title, message, prompt);

        // The toast shows the message text supplied by the server, after the base handler has run.
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();

        Prompt.PublicSubmissionStatus status = mPrompt.getSubmissionStatus();
        // Grades and subjects stay editable only while the prompt can be contributed; for example,
        // WAITING_FOR_APPROVAL gives enabled = false.
        boolean enabled = status != Prompt.PublicSubmissionStatus.APPROVED
                && status != Prompt.PublicSubmissionStatus.WAITING_FOR_APPROVAL;
        setGradesContainerEnabled(enabled);
        setSubjectsContainerEnabled(enabled);
    }
}
