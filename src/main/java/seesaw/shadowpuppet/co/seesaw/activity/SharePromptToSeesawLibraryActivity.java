/*
 * Hosts, as a dialog-styled activity, the screen for publishing a prompt to the Seesaw library on
 * its own, outside the share flow. It reads the prompt and library info from its Intent, asks
 * SharePromptToPublicPresenter to prepare the submission while a progress bar shows, then adds a
 * PublishPromptToSeesawFragment with the returned subjects. When publish or removal succeeds, it
 * copies the new status onto the prompt and finishes with RESULT_OK, returning that prompt in the
 * result Intent.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.SharePromptToPublicPresenter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SharePromptToSeesawLibraryActivity extends ToolbarBaseActivity
        implements SharePromptToPublicPresenter.SharePromptTeachersCallback,
        PublishPromptFragment.PublishPromptPresenterCallback {

    private SharePromptToPublicPresenter mPresenter;
    private Prompt mPrompt;
    private View mProgressView;

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle () {
        return this.getString(R.string.publish_prompt_seesaw_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show this activity as a dialog
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_prompt_to_seesaw_library);

        Intent i = getIntent();
        Prompt prompt = (Prompt) i.getSerializableExtra("REQUEST_KEY_PROMPT_TO_SHARE");
        PromptLibraryInfoResponse promptLibraryInfoResponse = (PromptLibraryInfoResponse) i.getSerializableExtra("REQUEST_KEY_PROMPT_LIBRARY_INFO");

        mPresenter = new SharePromptToPublicPresenter(this);
        // Only the prompt id is sent. The full prompt used later arrives back in
        // preparePromptSubmissionDidSucceed.
        mPresenter.preparePromptSubmission(prompt.promptId, promptLibraryInfoResponse);

        // The progress bar is dismissed in both the success and failure callbacks, so it never
        // outlives the request.
        mProgressView = ViewUtils.displayIndeterminateProgressBar(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its work once the activity is gone, so no callback keeps a
        // destroyed activity alive.
        mPresenter.onDestroy();
    }

    @Override
    public void preparePromptSubmissionDidFail(NetworkAdaptor.Error error) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void preparePromptSubmissionDidSucceed(Prompt prompt, PromptLibraryInfoResponse promptLibraryInfoResponse) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);
        // mPrompt is set only here, so the publish and removal callbacks depend on this success
        // having happened first.
        mPrompt = prompt;

        PublishPromptToSeesawFragment fragment = PublishPromptToSeesawFragment.newInstance(
                promptLibraryInfoResponse.subjects, mPrompt, null);
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void promptRemovalDidSucceed(Prompt prompt) {
        updatePromptSubmissionStatusAndFinish(prompt);
    }

    @Override
    public void promptPublishDidSucceed(String orgName, String schoolName, Prompt prompt){
        updatePromptSubmissionStatusAndFinish(prompt);
    }

    /**
     * The result Intent reuses the request key, so the caller reads the updated prompt under the
     * same name it used to send it.
     */
    private void updatePromptSubmissionStatusAndFinish(Prompt prompt) {
        mPrompt.setSubmissionStatus(prompt.getSubmissionStatus());
        mPrompt.canShowContributeBanner = prompt.canShowContributeBanner;

        Intent data = new Intent();
        data.putExtra("REQUEST_KEY_PROMPT_TO_SHARE", mPrompt);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * This activity only publishes, so the share-info callbacks from the presenter are left empty.
     */
    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo promptShareInfo) {}

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {}

}
