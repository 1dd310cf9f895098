/*
 * Lets the teacher type or paste student names one per line and returns them as a list in the
 * activity result under RESULT_KEY_STUDENT_NAMES. It shows a dismiss button instead of back and
 * asks for confirmation before discarding typed text.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import me.drakeet.materialdialog.MaterialDialog;

public class NewClassBulkAddNamesActivity extends NewClassBaseActivity {
  public static final String RESULT_KEY_STUDENT_NAMES = "RESULT_KEY_STUDENT_NAMES";

  private EditText mEditText;

  @Override protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_new_class_bulk_add_names);
  }

  @Override
  protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarLeftButtonMode.DISMISS_BUTTON;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_class_bulk_add_names);

    mEditText = findViewById(R.id.edit_text);

    setGreenCheckToolbarRightButton(view -> didTapDone());
  }

  /**
   * Lines are split on newline, trimmed, and blank ones dropped, so "Ann\n\n  Bob \n  " yields
   * [Ann, Bob]. Empty input yields an empty list, which is still returned with RESULT_OK.
   */
  private void didTapDone() {
    final ArrayList<String> studentNames = Lists.newArrayList(
        Splitter.on("\n").omitEmptyStrings().trimResults()
            .split(mEditText.getText())
    );
    final Intent intent = new Intent();
    intent.putExtra(RESULT_KEY_STUDENT_NAMES, studentNames);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Leaving directly is allowed only when the field is empty; otherwise a dialog asks first.
   */
  @Override public void onBackPressed() {
    if (StringUtils.isEmpty(mEditText.getText())) {
      super.onBackPressed();
    } else {
      final MaterialDialog dialog = new MaterialDialog(this);
      dialog.setTitle("Cancel Editing");
      dialog.setMessage("Your changes hasn't been saved. Are you sure you want to cancel?");
      // The positive button is "No" and only closes the dialog, while the negative "Yes" also
      // finishes the activity without setting a result.
      dialog.setPositiveButton("No", new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
        }
      });
      dialog.setNegativeButton("Yes", new View.OnClickListener() {
        @Override public void onClick(View view) {
          dialog.dismiss();
          NewClassBulkAddNamesActivity.this.finish();
        }
      });
      dialog.show();
    }
  }
}
