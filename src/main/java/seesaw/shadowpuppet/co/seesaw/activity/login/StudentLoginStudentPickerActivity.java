/*
 * Lists the students of a class taken from a JoinClassResponse that arrives as a serializable
 * intent extra, and signs in as the student chosen. onCreate reads the extra before building the
 * list, and shows an empty-state view instead of the list when the class has no students. Tapping
 * a row opens a ConfirmStudentPickerDialog with this activity as its callback. Confirming logs the
 * session in with the response and the dialog's student, sets RESULT_OK and finishes; cancelling
 * leaves the list open.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.StudentPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ConfirmStudentPickerDialog;

public class StudentLoginStudentPickerActivity extends ToolbarBaseActivity implements
		AdapterView.OnItemClickListener,
		ConfirmStudentPickerDialog.ConfirmStudentPickerDialogCallback {

	/**
	 * Intent extra key that callers use to pass the JoinClassResponse.
	 */
	public static final String REQUEST_KEY_JOIN_CLASS_RESPONSE = "REQUEST_KEY_JOIN_CLASS_RESPONSE";

	private ListView mListView;
	private JoinClassResponse mJoinClassResponse;

	@Override
	protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
		return ToolbarLeftButtonMode.BACK;
	}

	@Override
	protected String getToolbarCenterTitle() {
		// Returns null until the response has been read, instead of dereferencing it.
		return mJoinClassResponse == null ? null : mJoinClassResponse.classObject.name;
	}

	@Override
	public void onConfirmStudentPickerDialogDidTagCancel(ConfirmStudentPickerDialog dialog) { }

	@Override
	public void onConfirmStudentPickerDialogDidTagConfirm(ConfirmStudentPickerDialog dialog) {
		Session.getInstance().loginWithClassCodeResponse(mJoinClassResponse, dialog.getStudent());
		Toast.makeText(this, "Welcome to " + mJoinClassResponse.classObject.name, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present: classObject is dereferenced on the lines that follow.
		mJoinClassResponse = (JoinClassResponse) getIntent().getSerializableExtra(REQUEST_KEY_JOIN_CLASS_RESPONSE);
		setContentView(R.layout.activity_student_login_student_picker);
		List<Person> students =  mJoinClassResponse.classObject.getStudents();

		mListView = (ListView) findViewById(R.id.class_filter_list_view);

		TextView emptyStateView = (TextView) findViewById(R.id.activity_student_picker_empty_state);

		// An empty class shows only the empty-state text and registers no click listener.
		if (students.isEmpty()) {
			mListView.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.VISIBLE);
		} else {
			emptyStateView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setOnItemClickListener(this);
			// The adapter gets its list from a second getStudents call rather than from the
			// students variable.
			mListView.setAdapter(new StudentPickerAdapter(this, mJoinClassResponse.classObject.getStudents()));
		}


	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows come from StudentPickerAdapter, so each item is cast to Person and passed to the
		// confirmation dialog.
		Person student = (Person) parent.getItemAtPosition(position);
		new ConfirmStudentPickerDialog(this, student, getString(R.string.sign_in_as_student), this).show();
	}
}
