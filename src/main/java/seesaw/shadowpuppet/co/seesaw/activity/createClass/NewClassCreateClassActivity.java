/*
 * First step of creating a class: it collects a class name and a grade level, and stops early if
 * the plan's active-class limit is already reached. onCreate sets up the views, shows the keyboard
 * and runs the limit check. The done menu action validates both fields, stores them in the
 * inherited mInfoBundle, and starts the sign-in-mode step with configureIntent attaching the
 * collected data.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PlusLimit;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.NothingSelectedSpinnerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class NewClassCreateClassActivity extends NewClassBaseActivity {
    private EditText mClassNameEditText;
    private Spinner mGradeLevelSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_class_create_class);

        mClassNameEditText = (EditText)findViewById(R.id.class_name_edit_text);
        mGradeLevelSpinner = (Spinner)findViewById(R.id.grade_level_spinner);

        //default grade level data - defined in R.array
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.grade_levels, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The wrapper shows a placeholder row until a grade is picked. didTapDoneButton treats a
        // null selected item as no grade chosen.
        mGradeLevelSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.grade_level_row_nothing_selected, this));

        KeyboardUtils.showKeyboard(this, mClassNameEditText);

        // apply plus limit
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        // If plus info, its limits or the active-class limit is missing, no limit is enforced.
        PlusLimit activeClassesPlusLimit = (plusInfo != null && plusInfo.plusLimits != null) ? plusInfo.plusLimits.activeClassesPlusLimit : null;
        if (activeClassesPlusLimit != null && isClassLimitExceeded(activeClassesPlusLimit)) {
            showClassLimitAlertDialog(activeClassesPlusLimit);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Consumes the done button; any other item goes to the base class.
        boolean hasHandled = true;
        if (item.getItemId() == R.id.header_done_button) {
            didTapDoneButton();

        } else {
            hasHandled = super.onOptionsItemSelected(item);
        }

        return hasHandled;
    }

    /**
     * Counts the classes the session user teaches, treating a missing user or class list as zero.
     * For example, maxCount 3 with 3 classes is exceeded, while 2 classes is not.
     */
    private boolean isClassLimitExceeded(PlusLimit activeClassLimit) {
        int maxAllowedClasses = activeClassLimit.maxCount;
        Person sessionUser = Session.getInstance().getPerson();
        int currentClassCount = sessionUser != null && sessionUser.teachClassList != null ? sessionUser.teachClassList.size() : 0;
        return currentClassCount >= maxAllowedClasses;
    }

    private void showClassLimitAlertDialog(PlusLimit activeClassLimit) {
        // Orientation is locked before the alert appears. Tapping the alert finishes the activity,
        // so no class can be created past the limit. The limit's errorInfo must be non-null here.
        Utils.setActivityOrientationLocked(true, NewClassCreateClassActivity.this);
        String errTitle = activeClassLimit.errorInfo.errorTitle;
        String errMsg = activeClassLimit.errorInfo.errorMessage;
        DialogUtils.showAlert(NewClassCreateClassActivity.this, errTitle, errMsg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void didTapDoneButton() {
        //Do Validation
        if (StringUtils.isEmpty(mClassNameEditText.getText())){
            DialogUtils.showAlert(this, getString(R.string.class_name), getString(R.string.enter_class_name));
            mClassNameEditText.requestFocus();
            return;
        }

        if (mGradeLevelSpinner.getSelectedItem() == null) {
            DialogUtils.showAlert(this, getString(R.string.grade_level), getString(R.string.please_select_grade_level));
            return;
        }

        // Both values must be in mInfoBundle before configureIntent so the next step receives
        // them.
        mInfoBundle.className = mClassNameEditText.getText().toString();
        mInfoBundle.gradeLevel = mGradeLevelSpinner.getSelectedItem().toString();
        Intent intent = new Intent(this, NewClassChooseSignInModeActivity.class);
        configureIntent(intent);
        startActivity(intent);
    }
}
