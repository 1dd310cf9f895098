/*
 * Full-screen dialog that previews one prompt inside a PromptViewLayout and serves as that
 * layout's callback. The constructor hides the header's right button, titles the header with the
 * prompt name and records the context as owner activity. The tap handlers then launch activities
 * from that owner. Thumbnail and edit taps go to PromptViewUtils helpers, and a review tap opens
 * the details screen in detail-only mode for a result.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class PromptPreviewDialog extends PromptViewCallbackAbstractImpl.PromptViewDialog {

    public PromptPreviewDialog(Context activityContext, Prompt prompt, PromptViewLayout.ViewMode viewMode) {
        // Defaults showDetailedViewOnSingleTap to false.
        this(activityContext, prompt, viewMode, false);
    }

    public PromptPreviewDialog(Context activityContext, Prompt prompt, PromptViewLayout.ViewMode viewMode, Boolean showDetailedViewOnSingleTap) {
        super(activityContext);
        setContentView(R.layout.dialog_prompt_preview);
        findViewById(R.id.dialog_header_right_button).setVisibility(View.GONE);
        PromptViewLayout promptPreview = findViewById(R.id.prompt_preview);
        // The callback is registered before the prompt is set, so the layout can already query it,
        // for example about the more-options button.
        promptPreview.setCallback(this);
        promptPreview.setPromptAndViewMode(prompt, viewMode, showDetailedViewOnSingleTap);

        ImageButton cancelButton = findViewById(R.id.dialog_header_left_button);
        TextView dialogTitle = findViewById(R.id.dialog_header_title);
        dialogTitle.setText(prompt.name);
        cancelButton.setOnClickListener(view -> dismiss());
        // The cast needs an Activity context; any other Context throws ClassCastException here.
        setOwnerActivity((Activity)activityContext);
        DialogUtils.setToFullScreenMode(this);
    }

    @Override
    public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(getOwnerActivity(), prompt);
    }

    @Override
    public void handleDidTapEditForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPromptActivityForResult(getOwnerActivity(), prompt);
    }

    @Override
    public void handleDidTapReviewForPrompt(Prompt prompt) {
        Activity activity = getOwnerActivity();
        // The result comes back to the owner activity under REQUEST_CODE_SHOW_PROMPT_DETAILS, not
        // to this dialog.
        activity.startActivityForResult(PromptViewUtils.getPromptDetailsIntentForActivity(activity, prompt, PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY, false), Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
    }

    @Override
    public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
        return PromptViewUtils.defaultShouldHideMoreOptionsButtonForPrompt(prompt);
    }
}
