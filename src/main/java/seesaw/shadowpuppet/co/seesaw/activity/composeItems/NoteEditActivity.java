/*
 * Edits the text of a note and returns it to the caller under the "text_key" extra. Any starting
 * text comes from the launching intent's "text" extra. Done refuses an empty note. Back leaves at
 * once when the field is empty or unchanged from that starting text, and asks before discarding
 * anything else.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.views.NoteBookEditText;
import me.drakeet.materialdialog.MaterialDialog;

public class NoteEditActivity extends ToolbarBaseActivity {

    /**
     * Intent extra that switches the toolbar title to the attachment wording.
     */
    public static final String NOTE_IS_ATTACHMENT = "NOTE_IS_ATTACHMENT";

    private NoteBookEditText mEditText;

    private boolean mIsAttachment;

    /**
     * Saves only when StringUtils.isEmpty reports the text as not empty; otherwise an alert asks
     * for some text.
     */
    private void didTapDone() {
        if (StringUtils.isEmpty(mEditText.getText(), true)) {
            DialogUtils.showAlert(this, "Empty Note", "Your note is empty. Please type something before saving.");
        } else {
            startComposeItemActivity();
        }
    }

    /**
     * Sends the typed text back as the result and closes; nothing is stored here.
     */
    private void startComposeItemActivity() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("text_key", mEditText.getText().toString());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mIsAttachment) {
            return getString(R.string.compose_activity_add_note_attachment);
        } else {
            return getString(R.string.title_activity_edit_note);
        }
    }

    @Override
    public void onBackPressed () {
        // Two cases skip the prompt: an empty field, and text still equal to the starting "text"
        // extra. Any edited text asks first.
        if (StringUtils.isEmpty(mEditText.getText())) {
            super.onBackPressed();
        } else if (getIntent().hasExtra("text") && getIntent().getStringExtra("text").equals(mEditText.getText().toString())) {
            super.onBackPressed();
        } else {
            final MaterialDialog dialog = new MaterialDialog(this);
            dialog.setTitle("Cancel Editing");
            dialog.setMessage("Your Note hasn't been saved. Are you sure you want to exit?");

            // Here the negative button is the "Yes" that discards and closes, and the positive
            // "No" keeps editing.
            dialog.setNegativeButton("Yes", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.setPositiveButton("No", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mIsAttachment = intent.getBooleanExtra(NoteEditActivity.NOTE_IS_ATTACHMENT, false);
        setContentView(R.layout.activity_note_edit);
        mEditText = (NoteBookEditText) findViewById(R.id.edit_text);

        // The starting text is only applied on first creation, so edits restored after recreation
        // aren't overwritten.
        if (savedInstanceState == null && intent.hasExtra("text")) {
            String text = getIntent().getStringExtra("text");
            mEditText.setText(text);
        }

        // The green check in the toolbar triggers the save check.
        setGreenCheckToolbarRightButton((View v) -> didTapDone());
    }
}
