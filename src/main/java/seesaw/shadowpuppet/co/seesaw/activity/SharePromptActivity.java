/*
 * Runs the prompt-sharing flow in an activity shown as a dialog. The prompt and the prompt library
 * info arrive as serializable intent extras and go to a SharePromptNavigationController. When the
 * flow ends with a payload, the payload's prompt is returned under the same extra key, with the
 * payload's result code.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

public class SharePromptActivity extends NavigationActivity<SharePromptNavigationController, SharePromptNavigationController.SharePromptCompletionPayload> {

    public final static String REQUEST_KEY_PROMPT_TO_SHARE = "REQUEST_KEY_PROMPT_TO_SHARE";
    public final static String REQUEST_KEY_PROMPT_LIBRARY_INFO = "REQUEST_KEY_PROMPT_LIBRARY_INFO";

    /**
     * Makes the activity run as a dialog; this has to happen before calling
     * super.onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DialogUtils.showActivityAsDialog(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeNavigationController(Intent intent) {
        // An extra of another type throws ClassCastException; a missing extra becomes null and is
        // passed on to the controller as null.
        Serializable serializable = intent.getSerializableExtra(REQUEST_KEY_PROMPT_TO_SHARE);
        Prompt prompt = (Prompt) serializable;

        serializable = intent.getSerializableExtra(REQUEST_KEY_PROMPT_LIBRARY_INFO);
        PromptLibraryInfoResponse promptLibraryInfoResponse = (PromptLibraryInfoResponse) serializable;

        mNavigationController = new SharePromptNavigationController(prompt, promptLibraryInfoResponse);
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_share_prompt);
    }

    @Override
    public void finish(SharePromptNavigationController.SharePromptCompletionPayload completionPayload) {
        // A null payload ends the activity without calling setResult, so the caller gets the
        // default RESULT_CANCELED with no data.
        if (completionPayload != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(REQUEST_KEY_PROMPT_TO_SHARE, completionPayload.getPrompt());
            setResult(completionPayload.getResultCode(), returnIntent);
        }
        finish();
    }
}
