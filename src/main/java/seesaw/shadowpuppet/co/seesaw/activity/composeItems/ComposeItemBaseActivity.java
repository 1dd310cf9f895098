/*
 * Base for the compose screens. It carries a DraftItem under the DRAFT_ITEM key through saved
 * state, launch intents and activity results. If the draft is not yet tied to a prompt and the
 * intent carries PROMPT_ID_KEY, that prompt is attached. When the draft answers a prompt,
 * setupToolbar adds a reminder banner whose click opens a prompt preview. Subclasses call
 * saveDraftItemIntoResult before finishing to pass their edits back.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptPreviewDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptReminderBarLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public abstract class ComposeItemBaseActivity extends ToolbarBaseActivity implements PromptReminderBarLayout.PromptReminderBarCallback {

    protected DraftItem mDraftItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve the draft item
        if (savedInstanceState != null) {
            // Saved state wins over the launch intent, so edits made after launch survive
            // recreation; a missing draft becomes an empty one.
            mDraftItem = (DraftItem) savedInstanceState.getSerializable("DRAFT_ITEM");
        } else {
            mDraftItem = (DraftItem)getIntent().getSerializableExtra("DRAFT_ITEM");
        }
        if (mDraftItem == null) {
            mDraftItem = new DraftItem();
        }
        Intent intent = getIntent();
        // The intent's prompt is used only when the draft does not already answer one.
        if (mDraftItem.inResponseToPrompt == null && intent.hasExtra("PROMPT_ID_KEY")) {
            Prompt prompt = (Prompt)intent.getSerializableExtra("PROMPT_ID_KEY");
            mDraftItem.inResponseToPrompt = prompt;
        }
    }

    // Save the data
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("DRAFT_ITEM", mDraftItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child compose screen that returns RESULT_OK with a draft replaces this screen's draft;
        // other results leave it as it was.
        if (resultCode == RESULT_OK && data != null) {
            DraftItem draftItem = (DraftItem) data.getSerializableExtra("DRAFT_ITEM");
            if (draftItem != null) {
                mDraftItem = draftItem;
            }
        }
    }

    // -----------------------------------------------------
    // Prompt remind
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The banner is added only for drafts that answer a prompt.
        if (mDraftItem.inResponseToPrompt != null) {
            addPromptReminderBanner();
        }
    }

    private void addPromptReminderBanner() {
        Prompt prompt = mDraftItem.inResponseToPrompt;
        // Guards against calling this without a prompt, since the banner needs one to show.
        if (prompt == null) {
            throw new AssertionError("Show not try to add a reminder if draft item does not have in response prompt");
        } else {
            PromptReminderBarLayout layout = new PromptReminderBarLayout(this, prompt, this);
            addViewBelowToolbarBar(layout);
        }
    }

    @Override
    public void didClickReminderBar(Prompt prompt) {
        PromptPreviewDialog dia = new PromptPreviewDialog(this, prompt, PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY, true);
        dia.show();
    }

    /**
     * Only sets the result; the caller still has to finish the activity for it to be delivered.
     */
    protected void saveDraftItemIntoResult() {
        Intent result = new Intent();
        result.putExtra("DRAFT_ITEM", mDraftItem);
        setResult(RESULT_OK, result);
    }

    protected void configIntent(Intent intent) {
        // Lets ComposeItemUtils write the current draft into an intent before launching the next
        // screen.
        ComposeItemUtils.configIntent(intent, mDraftItem);
    }
}
