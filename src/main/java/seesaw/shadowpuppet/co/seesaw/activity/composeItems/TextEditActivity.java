/*
 * Edits the draft item's text annotation in a single EditText. The field starts from the saved
 * instance state after recreation, or else from the draft's current text. The green check writes
 * the text into the draft, saves the draft into the result and closes the screen. Back asks for
 * confirmation only when the field differs from what the draft holds.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import me.drakeet.materialdialog.MaterialDialog;

public class TextEditActivity extends ComposeItemBaseActivity {

    private EditText mEditText;

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_add_caption);
    }

    @Override
    public void onBackPressed() {
        // Examples: draft "hi" with field "hi" leaves silently, and no draft text with an empty
        // field also leaves silently. No draft text with anything typed shows the dialog.
        if (mDraftItem.textAnnotation != null && mDraftItem.textAnnotation.equals(mEditText.getText().toString())) {
            super.onBackPressed();
            return;
        } else if (mDraftItem.textAnnotation == null && mEditText.getText().toString().length() == 0) {
            super.onBackPressed();
            return;
        }

        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Cancel Editing");
        dialog.setMessage("Your text hasn't been saved. Are you sure you want to exit?");
        // "Yes" discards the edit and finishes without setting a result; "No" only closes the
        // dialog.
        dialog.setNegativeButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_edit);

        // Configure the screen info.
        setTitle(R.string.title_activity_text_edit);

        // Capture our UI elements.
        mEditText = (EditText) findViewById(R.id.edit_text);

        // If we are being re-initialized after a rotation, restore our state.
        if (savedInstanceState != null) {
            // Saved text takes precedence over the draft's value, so unsaved typing is not
            // replaced by the older annotation.
            mEditText.setText(savedInstanceState.getString("EDIT_TEXT"));
        } else if (mDraftItem.textAnnotation != null) {
            mEditText.setText(mDraftItem.textAnnotation);
        }

        setGreenCheckToolbarRightButton(view -> {
            // The annotation must be assigned before saveDraftItemIntoResult so that the result
            // carries the new text.
            mDraftItem.textAnnotation = mEditText.getText().toString();
            saveDraftItemIntoResult();
            finish();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save the edit text value.
        outState.putString("EDIT_TEXT", mEditText.getText().toString());
    }
}
