/*
 * Hosts the add-students flow as an activity styled as a dialog, whose steps are driven by an
 * AddStudentsNavigationController. The activity sets up the toolbar, creates the controller and
 * closes itself when the flow finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

/**
 * An activity which handles the flows for adding students to the current class.
 */
public class AddStudentsActivity extends NavigationActivity<AddStudentsNavigationController, AddStudentsNavigationController.AddStudentsNavigationPayload> {

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        // The left toolbar button starts as a dismiss control, so the user can close the dialog
        // from the first step.
        return ToolbarBaseActivity.ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_dialog_title_add_students_to_class);
    }

    @Override
    protected void initializeNavigationController(Intent intent) {
        // The intent is not read, so every launch starts from a fresh controller whose first step
        // is START.
        mNavigationController = new AddStudentsNavigationController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // We set up as a dialog first, then call the super-classes onCreate.
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish(AddStudentsNavigationController.AddStudentsNavigationPayload navigationPayload) {
        // The payload carries nothing, so it is ignored and the activity simply closes.
        finish();
    }
}
