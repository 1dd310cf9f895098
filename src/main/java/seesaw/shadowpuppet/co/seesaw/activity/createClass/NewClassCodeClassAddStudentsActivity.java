/*
 * Collects student names for a new class in a column of single-line name fields, then submits them
 * to create the class and opens the confirmation screen. createEditText builds each field, adds it
 * to mInputsLayout and attaches a watcher that tracks one blank field as mEmptyEditText: typing
 * into that field appends a new blank field, and clearing another field removes the old blank
 * field and makes the cleared field the blank one. mInputNames seeds the fields. It is refilled by
 * getStudentNames when state is saved and when bulk-pasted names come back. Done sends the
 * non-empty names, together with the class name and grade level from mInfoBundle, through
 * NetworkAdaptor.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ClearableEditText;
import me.drakeet.materialdialog.MaterialDialog;

public class NewClassCodeClassAddStudentsActivity extends NewClassBaseActivity {

  private LinearLayout mInputsLayout;
  /**
   * Every field in the order it was added, including the blank one. Removals from this list and
   * from mInputsLayout are done together, so both hold the same fields.
   */
  private List<EditText> mNameEditTexts = new LinkedList<>();
  /**
   * The blank field the watchers track. It is not always the last field: after a filled field is
   * cleared, the cleared field takes this role.
   */
  private EditText mEmptyEditText;
  /**
   * Names used to prefill fields. The list is restored from saved state and extended by bulk-paste
   * results before the fields are rebuilt.
   */
  private ArrayList<String> mInputNames = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_class_code_class_add_students);

    mInputsLayout = (LinearLayout) this.findViewById(R.id.inputs_layout);

    if (savedInstanceState != null) {
      mInputNames = savedInstanceState.getStringArrayList("mInputNames");
    }

    ArrayAdapter adapter = ArrayAdapter.createFromResource(
        this,
        R.array.grade_levels,
        R.layout.spinner_item
    );
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    createNameEditTexts();
    // Focus and the keyboard go to the blank field, which createNameEditTexts always creates last.
    KeyboardUtils.showKeyboard(this, mEmptyEditText);
    setGreenCheckToolbarRightButton(view -> {
      didTapDoneButton();
    });
  }

  @Override protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_new_class_code_class_add_students);
  }

  public void didTapPasteButton(View view) {
    Intent intent = new Intent(this, NewClassBulkAddNamesActivity.class);
    configureIntent(intent);
    startActivityForResult(intent, Constants.REQUEST_CODE_NEW_CLASS_BULK_ADD_NAMES);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == Constants.REQUEST_CODE_NEW_CLASS_BULK_ADD_NAMES && resultCode == RESULT_OK &&
        data != null) {
      ArrayList<String> studentNames = (ArrayList<String>) data.getSerializableExtra
          ("RESULT_KEY_STUDENT_NAMES");
      if (studentNames != null) {
        // The names already typed are read first, so pasted names are added after them. For
        // example, typed ["Ann"] plus pasted ["Bo", "Cy"] gives ["Ann", "Bo", "Cy"].
        mInputNames = getStudentNames();
        mInputNames.addAll(studentNames);

        // Every current field is taken out of the layout and the list before the rebuild.
        // Otherwise the old fields would stay on screen next to their copies.
        for (EditText editText : mNameEditTexts) {
          mInputsLayout.removeView(editText);
        }

        mNameEditTexts.clear();
        createNameEditTexts();
      }
    }
  }

  /**
   * Adds one prefilled field per entry in mInputNames, then one blank field. Callers must first
   * empty mNameEditTexts, or the fields pile up.
   */
  private void createNameEditTexts() {
    for (String name : mInputNames) {
      mNameEditTexts.add(createEditText(name));
    }

    mEmptyEditText = createEditText(null);
    mNameEditTexts.add(mEmptyEditText);
  }

  private void didTapDoneButton() {

    List<String> studentNames = getStudentNames();
    // Blank fields are skipped, so a screen with only the blank field gives zero names and stops
    // here.
    if (studentNames.size() == 0) {
      DialogUtils.showAlert(
          this,
          getString(R.string.activity_class_code_one_student_required),
          getString(R.string.activity_class_code_please_add_one_student)
      );
      return;
    }

    resignFirstResponder();

    MaterialDialog progressDialog = DialogUtils.showLoadingDialog(
        this,
        "Creating Class...",
        null
    );
    // The dialog cannot be cancelled, so it stays up until the success or failure callback
    // dismisses it.
    progressDialog.setCancellable(false);

    NetworkAdaptor.createClassCodeClass(
        mInfoBundle.className,
        studentNames,
        mInfoBundle.gradeLevel,
        // Without a session (a new account), the token from mInfoBundle is passed explicitly.
        Session.getInstance().getSessionToken() == null ? mInfoBundle.token : null,
        new NetworkAdaptor.APICallback<SingleClassResponse>() {
          @Override public void success(SingleClassResponse result) {
            progressDialog.dismiss();
            Intent intent = new Intent(
                NewClassCodeClassAddStudentsActivity.this,
                NewClassCodeClassConfirmationActivity.class);
            // The confirmation screen reads the class name from this extra as soon as it is
            // created.
            intent.putExtra("SingleClassResponse",
                result);
            configureIntent(intent);
            startActivity(intent);
          }

          @Override public void failure(NetworkAdaptor.Error error) {
            progressDialog.dismiss();
            DialogUtils.showApiError(NewClassCodeClassAddStudentsActivity.this, error);
          }
        }
    );
  }

  /**
   * Reads the fields in the order they were added and keeps only the text that
   * StringUtils.isNotEmpty accepts. The text is not trimmed.
   */
  private ArrayList<String> getStudentNames() {
    ArrayList<String> studentNames = new ArrayList<>();
    for (EditText editText : mNameEditTexts) {
      if (StringUtils.isNotEmpty(editText.getText())) {
        studentNames.add(editText.getText().toString());
      }
    }
    return studentNames;
  }

  private void resignFirstResponder() {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context
        .INPUT_METHOD_SERVICE);
    for (EditText editText : mNameEditTexts) {
      inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  /**
   * Builds one name field and adds it to mInputsLayout. The caller decides whether it also goes
   * into mNameEditTexts.
   */
  private EditText createEditText(String text) {
    final ClearableEditText editText;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    editText = new ClearableEditText(this);
    layoutParams.topMargin = Utils.convertDpToPixel(10, this);

    editText.setSingleLine(true);
    editText.setHint("Student Name");
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9.0f);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

    // The text is set before the watcher is attached. As a result, a prefilled name does not count
    // as typing into the blank field and does not create an extra field.
    if (StringUtils.isNotEmpty(text)) editText.setText(text);

    editText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override public void afterTextChanged(Editable s) {
        if (StringUtils.isEmpty(s.toString())) {
          // A filled field was just cleared. For example, with fields "Ann" and a blank one,
          // clearing "Ann" removes the blank field, so only the cleared field is left blank.
          if (mEmptyEditText != editText) {
            mNameEditTexts.remove(mEmptyEditText);
            mInputsLayout.removeView(mEmptyEditText);
            mEmptyEditText = editText;
          }
        } else {
          // The blank field got its first character, so a new blank field is added to keep one
          // free slot.
          if (mEmptyEditText == editText) {
            mEmptyEditText = createEditText(null);
            mNameEditTexts.add(mEmptyEditText);
          }
        }
      }
    });

    mInputsLayout.addView(editText, layoutParams);
    return editText;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The names are refreshed from the fields, so edits made since onCreate survive recreation.
    mInputNames = getStudentNames();
    outState.putStringArrayList("mInputNames", mInputNames);
  }
}
