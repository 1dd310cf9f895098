/*
 * Specializes the generic checkable-list dialog for tagging students. It sets the title, supplies
 * a TagStudentCheckableAdapter over the given rows, and lets the confirm button reach the base
 * handling only when at least one row is checked.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagStudentCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;

public class TagStudentCheckableListDialog extends CheckableListDialog<TagStudentCheckableAdapter.StudentCheckableRowObject> {
    public TagStudentCheckableListDialog(Context context,
                                         CheckableDialogCallback overridingCallback,
                                         List<TagStudentCheckableAdapter.StudentCheckableRowObject> mStudents) {
        super(context, overridingCallback, mStudents);
        setTitle(context.getString(R.string.title_activity_tag_student));
    }

    @Override
    protected void handleRightButtonClicked() {
        // hasCheckedItems is asked on the adapter built by instantiateAdapter, so the check covers
        // the rows passed to the constructor.
        if (mAdapter.hasCheckedItems()) {
            super.handleRightButtonClicked();
        } else {
            // No student checked: show an error instead of confirming.
            Context context = getContext();
            DialogUtils.showErrorMessage(context,
                    context.getString(R.string.activity_view_class_create_item_no_tagged_students_alert_body));
        }
    }

    @Override
    protected CheckableListAdapter instantiateAdapter() {
        // Passes this dialog and the base class's mList of student rows to the adapter.
        return new TagStudentCheckableAdapter(this, mList);
    }
}
