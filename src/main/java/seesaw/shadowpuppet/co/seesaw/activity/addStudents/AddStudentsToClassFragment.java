/*
 * Collects student names for the current class in a column of single-line text fields, keeping one
 * blank field at the bottom for the next name, and sends the names to the server when the host
 * asks to move on. createEditText builds each field and attaches a watcher that adds or removes
 * the blank field as text changes, and every such change reports the non-blank name count through
 * the Serializable callback read from the fragment arguments. handleGoToNextFragmentInitiated
 * posts the names with NetworkAdaptor.addStudents, updates the session's class with the returned
 * students, then calls didSelectNext. Names are kept across recreation through the saved-state
 * bundle and can be appended from NewClassBulkAddNamesActivity.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBulkAddNamesActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ClearableEditText;

public class AddStudentsToClassFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the callback and onCreateView reads it back.
     */
    private static final String REQUEST_KEY_ADD_STUDENTS_TO_CLASS_CALLBACK = "REQUEST_KEY_ADD_STUDENTS_TO_CLASS_CALLBACK";
    private static final String SAVED_KEY_STUDENT_NAMES = "SAVED_KEY_STUDENT_NAMES";

    /**
     * Extends Serializable because newInstance stores the callback in the argument Bundle with
     * putSerializable.
     */
    public interface AddStudentsToClassCallback extends Serializable {
        void didSelectNext();
        void didChangeAddedStudentsCount(int count);
    }

    // Properties
    @Nullable
    private NetworkAdaptor.APICallback<SingleClassResponse> mAddStudentsCallback;
    @Nullable
    private AddStudentsToClassCallback mCallback;
    @Nullable
    private MaterialDialog mLoadingDialog;
    // View
    private LinearLayout mNameInputsLayout;
    /**
     * Every name field in display order, including the blank one; getStudentNames reads names from
     * this list, not from the layout, so the list and the layout must be changed together.
     */
    @NonNull
    private List<EditText> mNameEditTexts;
    /**
     * The trailing blank field; the text watcher compares against it by reference to decide
     * whether to add or remove a field.
     */
    @Nullable
    private EditText mEmptyEditText;

    public AddStudentsToClassFragment() {
        mNameEditTexts = new LinkedList<>();
    }

    // ==== Private ====

    private EditText createEditText(final String text) {
        // Builds a field, adds it to mNameInputsLayout itself and returns it, but callers must
        // still add it to mNameEditTexts; mNameInputsLayout must be set before this is called.
        Context context = getActivity();
        ClearableEditText editText = new ClearableEditText(getActivity());
        editText.setBackground(ContextCompat.getDrawable(context, R.drawable.grey_border_white_fill_rounded_edit_text));
        editText.setSingleLine(true);
        editText.setHint(context.getString(R.string.add_students_empty_student_hint));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9.0f);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A null or empty text leaves only the hint, which is how the blank field is made; the
        // watcher is attached after this, so prefilled text does not fire it.
        if(StringUtils.isNotEmpty(text)) {
            editText.setText(text);
        }
        final EditText self = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A field just cleared that is not the blank one takes over that role and the old
                // blank field is dropped from both list and layout: for fields Ann, Bob and a
                // blank, clearing Ann removes the blank field, Ann's field becomes mEmptyEditText,
                // and the count goes from 2 to 1. Typing into the blank field instead appends a
                // fresh blank field so one is left for the next name.
                if(StringUtils.isEmpty(editable.toString())) {
                    if(mEmptyEditText != self) {
                        // Remove the previous empty edit text, only one empty edit text is kept
                        mNameEditTexts.remove(mEmptyEditText);
                        mNameInputsLayout.removeView(mEmptyEditText);
                        // Set this as the empty edit text
                        mEmptyEditText = self;
                        // Update the count
                        handleAddedStudentsCountDidChange();
                    }
                }
                else {
                    // If this is the empty edit text, add a new one - otherwise there will be none left
                    if(mEmptyEditText == self) {
                        // Create a new edit text
                        mEmptyEditText = createEditText(null);
                        // Append it to the edit texts
                        mNameEditTexts.add(mEmptyEditText);
                        // Update the count
                        handleAddedStudentsCountDidChange();
                    }
                }
            }
        });
        // Lastly, add the edit text
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int)context.getResources().getDimension(R.dimen.margin_small);
        // addView without an index appends, so new fields go to the bottom of the column.
        mNameInputsLayout.addView(editText, layoutParams);
        return editText;
    }

    private void dismissLoadingDialog() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Rebuilds every field from scratch: one prefilled field per name in order, then a new blank
     * field that gets the keyboard. An empty list yields only the blank field and a count of 0.
     */
    private void generateEditTexts(List<String> studentNames) {
        mNameEditTexts.clear();
        mNameInputsLayout.removeAllViews();
        for (String studentName : studentNames) {
            mNameEditTexts.add(createEditText(studentName));
        }
        // Add the empty text box
        mEmptyEditText = createEditText(null);
        mNameEditTexts.add(mEmptyEditText);
        // Focus on the empty text box and update
        KeyboardUtils.showKeyboard(getActivity(), mEmptyEditText);
        handleAddedStudentsCountDidChange();
    }

    /**
     * Non-empty field texts in display order; the blank field fails the isNotEmpty check, so a
     * form with no typed names gives an empty list.
     */
    private ArrayList<String> getStudentNames() {
        ArrayList<String> studentNames = new ArrayList<>();
        for (EditText editText : mNameEditTexts) {
            Editable e = editText.getText();
            if(StringUtils.isNotEmpty(e)) {
                studentNames.add(e.toString());
            }
        }
        return studentNames;
    }

    /**
     * Reports only non-empty names, so a fresh form reports 0.
     */
    private void handleAddedStudentsCountDidChange() {
        mCallback.didChangeAddedStudentsCount(getStudentNames().size());
    }

    /**
     * Creates the fragment with the callback stored in its arguments, where onCreateView reads it
     * back.
     */
    public static AddStudentsToClassFragment newInstance(final AddStudentsToClassCallback callback) {
        // Add args
        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_ADD_STUDENTS_TO_CLASS_CALLBACK, callback);
        // Create fragment
        AddStudentsToClassFragment fragment = new AddStudentsToClassFragment();
        fragment.setArguments(args);
        // Return
        return fragment;
    }

    private void showLoadingDialog() {
        mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
    }

    // ==== Public ====

    public void handleGoToNextFragmentInitiated() {
        // Captured as final because the failure handler uses it after the request returns.
        final Context context = getActivity();
        KeyboardUtils.hideKeyboard(context);
        // Save the student names
        List<String> studentNames = getStudentNames();
        // Add the students to the class
        if(studentNames.isEmpty()) {
            // With no names, no request is sent and the host moves on at once.
            mCallback.didSelectNext();
        }
        else {
            // Show dialog
            showLoadingDialog();
            // Send callback
            final MCClass classObject = Session.getInstance().getClassObject();
            // Kept in a field so onDestroy can cancel it if the fragment is destroyed before the
            // response arrives.
            mAddStudentsCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void success(SingleClassResponse result) {
                    // Success replaces the session class's students with the server's list before
                    // advancing; failure only dismisses the dialog and shows the error, leaving
                    // the typed names in place.
                    dismissLoadingDialog();
                    // Update the class
                    classObject.updateStudents(result.classObject.students);
                    mCallback.didSelectNext();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    dismissLoadingDialog();
                    DialogUtils.showApiError(context, error);
                }
            };
            // Names are sent in field order for the session's current class.
            NetworkAdaptor.addStudents(classObject.classId, studentNames, mAddStudentsCallback);
        }
    }

    // ==== Lifecycle ====

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, whose generateEditTexts has set mEmptyEditText, so the keyboard
        // opens on the blank field.
        super.onActivityCreated(savedInstanceState);
        // Bring up the keyboard
        KeyboardUtils.showKeyboard(getActivity(), mEmptyEditText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful result from the bulk-add activity launched by the paste
        // button.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_CODE_NEW_CLASS_BULK_ADD_NAMES) {
            // Get the names
            ArrayList<String> extraStudentNames = (ArrayList<String>)data.getSerializableExtra("RESULT_KEY_STUDENT_NAMES");
            // Process
            if (extraStudentNames != null) {
                // Names typed so far come first and the returned names follow: with Ann typed and
                // Bob, Cy returned, the fields become Ann, Bob, Cy and a blank one.
                List<String> studentNames = getStudentNames();
                mNameInputsLayout.removeAllViews();
                mNameEditTexts.clear();
                // Add existing student names followed by added names to the list
                studentNames.addAll(extraStudentNames);
                // Regenerate the edit texts
                generateEditTexts(studentNames);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps fields such as the pending request callback across activity
        // recreation while the view is rebuilt.
        super.onCreate(savedInstanceState);
        // Retain
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_students_to_class, container, false);
        // Properties
        Bundle args = getArguments();
        mCallback = (AddStudentsToClassCallback) args.getSerializable(REQUEST_KEY_ADD_STUDENTS_TO_CLASS_CALLBACK);
        // View
        mNameInputsLayout = view.findViewById(R.id.name_inputs_layout);
        // Edit texts
        ArrayList<String> studentNames;
        // On first creation there are no names; after recreation the names saved by
        // onSaveInstanceState refill the fields.
        if(savedInstanceState == null) {
            studentNames = new ArrayList<>();
        }
        else {
            studentNames = savedInstanceState.getStringArrayList(SAVED_KEY_STUDENT_NAMES);
        }
        generateEditTexts(studentNames);
        // Add student names from device
        view.findViewById(R.id.paste_student_names_button).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), NewClassBulkAddNamesActivity.class), Constants.REQUEST_CODE_NEW_CLASS_BULK_ADD_NAMES));
        // Return
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels any pending add-students request once the fragment is finally destroyed, which
        // for a retained fragment may come well after its views are gone.
        if(mAddStudentsCallback != null) {
            mAddStudentsCallback.cancel();
            mAddStudentsCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The dialog and keyboard belong to the view, so they are cleared here rather than in
        // onDestroy.
        dismissLoadingDialog();
        KeyboardUtils.hideKeyboard(getActivity());
        super.onDestroyView();
    }

    /**
     * Saves only non-empty names; the blank field is recreated by generateEditTexts on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Add student names
        outState.putStringArrayList(SAVED_KEY_STUDENT_NAMES, getStudentNames());
        // Complete
        super.onSaveInstanceState(outState);
    }
}
