/*
 * Lets the user choose one of three folder-selection modes for the Session's current class, using
 * three checkboxes that behave as a single-choice group. A change is applied to the class object
 * and synchronized right away, then sent to the server as a class setting. If the request fails,
 * the previous mode string is restored in the object, the checkboxes and the Session, and an error
 * dialog is shown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AddToFolderSettingsActivity extends PushActivity {

    /**
     * updateUI keeps exactly one of these checkboxes checked after any tap.
     */
    private CheckBox mNeverCheckbox;
    private CheckBox mTeacherCheckbox;
    private CheckBox mTeacherStudentCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_folder_settings);

        mNeverCheckbox = (CheckBox) findViewById(R.id.never_toggle);
        mTeacherCheckbox = (CheckBox) findViewById(R.id.teacher_toggle);
        mTeacherStudentCheckbox = (CheckBox) findViewById(R.id.teacher_and_student_toggle);

        // Sets the initial state from the class's current mode. A mode outside the three cases
        // leaves every box unchecked.
        MCClass classObject = Session.getInstance().getClassObject();

        switch (classObject.getFolderSelectionMode()) {
            case NEVER:
                mNeverCheckbox.setChecked(true);
                break;

            case TEACHER:
                mTeacherCheckbox.setChecked(true);
                break;

            case TEACHERSTUDENT:
                mTeacherStudentCheckbox.setChecked(true);
                break;

        }
    }
    /**
     * Has the public (View) signature that Android requires of layout onClick handlers. Tapping a
     * box that is already checked still sends an update for the same mode.
     */
    public void onNeverToggleChanged(View view) {
        updateUI(mNeverCheckbox);

        updateFolderSelectionMode(MCClass.FolderSelectionMode.NEVER);
    }

    public void onTeacherToggleChanged(View view) {
        updateUI(mTeacherCheckbox);

        updateFolderSelectionMode(MCClass.FolderSelectionMode.TEACHER);
    }

    public void onTeacherStudentToggleChanged(View view) {
        updateUI(mTeacherStudentCheckbox);

        updateFolderSelectionMode(MCClass.FolderSelectionMode.TEACHERSTUDENT);
    }

    /**
     * A tap toggles a checkbox, so tapping the checked box would clear it; this re-checks the
     * tapped box and clears the other two. Passing null clears all three.
     */
    private void updateUI(CheckBox changedCheckbox) {
        mNeverCheckbox.setChecked(changedCheckbox == mNeverCheckbox);
        mTeacherCheckbox.setChecked(changedCheckbox == mTeacherCheckbox);
        mTeacherStudentCheckbox.setChecked(changedCheckbox == mTeacherStudentCheckbox);
    }

    private void updateFolderSelectionMode(MCClass.FolderSelectionMode newFolderSelectionMode) {
        final MCClass classObject = Session.getInstance().getClassObject();
        // Captured before the local assignment below, so the failure callback can restore the old
        // string.
        final String previousValue = classObject.folderSelectionMode;

        // Sends the mode under the setting key "folder_selection_mode", using the same string form
        // that is stored locally.
        NetworkAdaptor.updateClassSettings(classObject.classId,
                "folder_selection_mode",
                MCClass.getFolderSelectionModeString(newFolderSelectionMode),
                new NetworkAdaptor.APICallback<SingleClassResponse>() {

                    /** Error updating the class setting. Restore the previous value
                     * and show a descriptive error dialog. */
                    @Override
                    public void failure(NetworkAdaptor.Error e) {
                        // Reverts the local value, then finds the checkbox that matches the
                        // restored mode.
                        classObject.folderSelectionMode = previousValue;
                        CheckBox restoredCheckbox = null;
                        switch (classObject.getFolderSelectionMode()) {
                            case NEVER:
                                restoredCheckbox = mNeverCheckbox;
                                break;

                            case TEACHER:
                                restoredCheckbox = mTeacherCheckbox;
                                break;

                            case TEACHERSTUDENT:
                                restoredCheckbox = mTeacherStudentCheckbox;
                                break;

                        }
                        updateUI(restoredCheckbox);
                        DialogUtils.showApiError(AddToFolderSettingsActivity.this, e);
                        // Persists the reverted value, just as the optimistic change was
                        // persisted.
                        Session.getInstance().synchronize();
                    }

                    @Override
                    public void success(SingleClassResponse responseObject) {

                    }
                });

        // Runs immediately after the request is sent, without waiting for the reply. The Session
        // shows the new mode until a failure reverts it.
        classObject.folderSelectionMode = MCClass.getFolderSelectionModeString(newFolderSelectionMode);
        Session.getInstance().synchronize();
        // RESULT_OK is set as soon as a change is attempted, whatever the server later answers.
        setResult(RESULT_OK);
    }
}
