/*
 * Lets a student on a shared class device switch which student the session is acting as, or sign
 * out. The list shows the current class's students; tapping a different student opens a
 * confirmation dialog, and confirming swaps the session's person and refreshes dashboard data for
 * that student. The original person is remembered so that a failed refresh, or an activity
 * destroyed mid-request, puts it back. mApiCallback is non-null only while that refresh is in
 * flight, and that state is what onDestroy checks.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.StudentPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ConfirmStudentPickerDialog;

public class OneToOneModeStudentSwitcherActivity extends ToolbarBaseActivity implements AdapterView.OnItemClickListener, ConfirmStudentPickerDialog.ConfirmStudentPickerDialogCallback
{
    /**
     * The session person before the switch, restored if the refresh fails or is abandoned.
     */
    private Person mOriginalStudent;
    /**
     * Non-null only between starting a refresh and its success or failure callback.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_student_login_student_picker);
        setupStudentList();
        setupSignoutButton();
    }

    @Override
    protected void onDestroy()
    {
        // A non-null callback means the refresh never finished, so the temporary student switch is
        // undone before the request is cancelled.
        if ( this.mApiCallback != null )
        {
            final Session session = Session.getInstance();
            session.setPerson(this.mOriginalStudent);
            this.mApiCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode()
    {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle()
    {
        // Uses the session's current class name as the title.
        return Session.getInstance().getClassObject().name;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final Person student = (Person) parent.getItemAtPosition(position);

        ConfirmStudentPickerDialog dialog = new ConfirmStudentPickerDialog(this, student, this.getString(R.string.sign_in_as_student), this);
        // Choosing the student who is already active just closes the screen; the dialog is built
        // but never shown.
        if (dialog.getStudent().id().equals(Session.getInstance().getPerson().id())) {
            this.finish();
            return;
        }

        dialog.show();
    }

    @Override
    public void onConfirmStudentPickerDialogDidTagConfirm(ConfirmStudentPickerDialog dialog)
    {
        // Shown before the session is changed, so the swap and refresh happen behind a spinner.
        this.showLoadingDialog(false);
        final Session session = Session.getInstance();
        final Person newStudent = dialog.getStudent();

        // Temporarily set the student so that the API request goes through properly, but remember the
        // original in case we cancel out.
        this.mOriginalStudent = session.getPerson();
        // The new student must be in the session before refreshDashboardInfo, since that request
        // is made for the session's current person.
        session.setPerson(newStudent);

        this.mApiCallback = session.refreshDashboardInfo(new Session.SessionRefreshCallback()
        {
            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error)
            {
                // Undo the student switch, invalid student.
                session.setPerson(mOriginalStudent);

                dismissLoadingDialog();
                Toast.makeText(OneToOneModeStudentSwitcherActivity.this,
                        OneToOneModeStudentSwitcherActivity.this.getString(R.string.toast_student_switcher_error),
                        Toast.LENGTH_LONG).show();
                // Cleared so a later onDestroy does not restore the original student again.
                mApiCallback = null;
            }

            @Override
            public void sessionDidMergeDashboardInfo()
            {
                dismissLoadingDialog();
                Toast.makeText(OneToOneModeStudentSwitcherActivity.this,
                        OneToOneModeStudentSwitcherActivity.this.getString(R.string.toast_student_switcher_success, newStudent.getDisplayName()),
                        Toast.LENGTH_LONG).show();
                OneToOneModeStudentSwitcherActivity.this.finish();
                // Cleared after a successful switch, so onDestroy keeps the new student rather
                // than reverting.
                mApiCallback = null;
            }

            @Override
            public void sessionWillMergeDashboardInfo()
            {
                // Reset the feed filters for the class and filter to the new student.
                session.getFeedFilters().reset(session.getClassObject());
                // Runs before the merged dashboard data is applied, so the class's feed starts
                // filtered to the new student.
                session.setStudentFilter(newStudent);
            }
        });
    }

    @Override
    public void onConfirmStudentPickerDialogDidTagCancel(ConfirmStudentPickerDialog dialog)
    {
        // No-op
    }

    private void setupSignoutButton()
    {
        Button button = (Button) this.findViewById(R.id.activity_student_switcher_sign_out);
        // Made visible here because the shared layout's sign-out button is only wanted on this
        // screen.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> AppUtils.signOut(OneToOneModeStudentSwitcherActivity.this));
    }

    private void setupStudentList()
    {
        List<Person> students = Session.getInstance().getClassObject().getStudents();
        ListView list = (ListView) this.findViewById(R.id.class_filter_list_view);
        list.setOnItemClickListener(this);
        list.setAdapter(new StudentPickerAdapter(this, students));

        TextView emptyStateView = (TextView) this.findViewById(R.id.activity_student_picker_empty_state);
        // Hidden without checking the list, so an empty class shows a blank list here.
        emptyStateView.setVisibility(View.GONE);
    }
}
