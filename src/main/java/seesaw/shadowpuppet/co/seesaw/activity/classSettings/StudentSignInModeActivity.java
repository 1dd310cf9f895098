/*
 * Lets a teacher switch the class's student sign-in mode among class code, single student and
 * Google-or-email. Each of the three row containers sends its tap to a handler. The handler
 * ignores the tap when its box already shows the current mode; otherwise it opens a confirmation
 * dialog. Confirming sends the change through Session while a loading dialog is shown. The
 * checkboxes mirror the mode on the session's class object, are refreshed from it at creation and
 * after a successful update, and the stored callback is cancelled in onDestroy.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Activity available to Teachers to enter the Class's Student Sign-in Mode (Class Code, Single Student, Google or email).
 */
public class StudentSignInModeActivity extends ToolbarBaseActivity {
    /**
     * These boxes are set only by updateCheckedBox, and the handlers read them to tell whether a
     * tapped row is already the current mode.
     */
    private CheckBox mClassCodeCheckBox;
    private CheckBox mSingleStudentCheckBox;
    private CheckBox mEmailSignInCheckBox;

    /**
     * Kept in a field so onDestroy can cancel the request still pending; each new update replaces
     * the previous one.
     */
    private NetworkAdaptor.APICallback<SingleClassResponse> mSignInModeCallback;

    //region Private
    private void onClassroomSignInToggleChanged() {
        // Tapping the mode that is already active does nothing, so no dialog or request is made.
        if (mClassCodeCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.CLASS_CODE);
    }

    private void showAlert(final MCClass.SignInMode signInMode) {
        final MaterialDialog mMaterialDialog = new MaterialDialog(this);

        mMaterialDialog.setTitle("Warning!");
        // The message depends on both the target mode and the mode on the session's class object:
        // current CLASS_CODE going to SINGLE_STUDENT gives the shared-to-individual text, while
        // any other current mode going to CLASS_CODE or SINGLE_STUDENT gives the class code text.
        switch (signInMode) {
            case GOOGLE_OR_EMAIL:
                mMaterialDialog.setMessage(R.string.activity_sign_in_mode_email_confirm);
                break;
            case CLASS_CODE:
            case SINGLE_STUDENT:
                if (Session.getInstance().getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE) {
                    // If changing from shared class code to individual class code, show confirmation
                    if (signInMode == MCClass.SignInMode.SINGLE_STUDENT) {
                        mMaterialDialog.setMessage(R.string.activity_sign_in_mode_shared_class_code_to_individual_confirm);
                    }
                } else {
                    mMaterialDialog.setMessage(R.string.activity_sign_in_mode_class_code_confirm);
                }
                break;
        }
        // The confirmation is closed first, and the loading dialog opened by updateSignInMode
        // takes its place.
        mMaterialDialog.setPositiveButton("Confirm Change", v -> {
            mMaterialDialog.dismiss();
            updateSignInMode(signInMode);
        });
        mMaterialDialog.setNegativeButton("Cancel", v -> mMaterialDialog.dismiss());
        mMaterialDialog.show();
    }

    /**
     * Checks exactly one box for the session's current mode and clears the other two; a mode
     * outside these three cases leaves the boxes as they were.
     */
    private void updateCheckedBox() {
        MCClass.SignInMode signInMode = Session.getInstance().getClassObject().getSignInMode();
        switch (signInMode) {
            case GOOGLE_OR_EMAIL:
                mEmailSignInCheckBox.setChecked(true);
                mSingleStudentCheckBox.setChecked(false);
                mClassCodeCheckBox.setChecked(false);
                break;
            case CLASS_CODE:
                mClassCodeCheckBox.setChecked(true);
                mSingleStudentCheckBox.setChecked(false);
                mEmailSignInCheckBox.setChecked(false);
                break;
            case SINGLE_STUDENT:
                mSingleStudentCheckBox.setChecked(true);
                mClassCodeCheckBox.setChecked(false);
                mEmailSignInCheckBox.setChecked(false);
                break;
        }
    }

    private void updateSignInMode(MCClass.SignInMode mode) {
        // The loading dialog is closed on both success and failure; failure leaves the checkboxes
        // alone, so they keep showing the old mode.
        MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mSignInModeCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse singleClassResponse) {
                loadingDialog.dismiss();
                // Re-reads the mode from the session rather than using the requested mode, then
                // reports RESULT_OK to the caller.
                updateCheckedBox();
                setResult(RESULT_OK);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(StudentSignInModeActivity.this, error);
            }
        };
        Session.getInstance().updateSignInMode(mode, mSignInModeCallback);
    }
    //endregion

    //region Lifecycle
    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_student_sign_in_mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_sign_in_mode);
        setTitle(R.string.title_activity_student_sign_in_mode);

        mClassCodeCheckBox = (CheckBox) findViewById(R.id.classroom_sign_in_toggle);
        mSingleStudentCheckBox = (CheckBox) findViewById(R.id.single_student_sign_in_toggle);
        mEmailSignInCheckBox = (CheckBox) findViewById(R.id.email_class_toggle);

        // Taps are taken on the row containers rather than on the boxes, and each handler uses its
        // box's state to decide whether to prompt.
        findViewById(R.id.classroom_sign_in_container)
                .setOnClickListener(v -> onClassroomSignInToggleChanged());

        findViewById(R.id.single_student_sign_in_container)
                .setOnClickListener(v -> onSingleStudentSignInToggleChanged());

        findViewById(R.id.email_student_sign_in_container)
                .setOnClickListener(v -> onEmailSignInToggleChanged());

        // Sets the initial boxes from the session before any tap can be handled.
        updateCheckedBox();
    }

    @Override
    protected void onDestroy() {
        // Only the last stored callback is cancelled; null means no update was started.
        if (mSignInModeCallback != null) {
            mSignInModeCallback.cancel();
            mSignInModeCallback = null;
        }

        super.onDestroy();
    }
    //endregion

    public void onEmailSignInToggleChanged() {
        // Same guard as the other two handlers: a checked box means this mode is already active.
        if (mEmailSignInCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.GOOGLE_OR_EMAIL);
    }

    public void onSingleStudentSignInToggleChanged() {
        if (mSingleStudentCheckBox.isChecked()) {
            return;
        }

        showAlert(MCClass.SignInMode.SINGLE_STUDENT);
    }
}
