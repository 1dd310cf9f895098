/*
 * Manages the students of the session's current class: a teacher can add a student by name, tap a
 * row to edit a student or long-press a row to delete one. getStudents fetches the list and writes
 * it into the MCClass object held by Session. didLoadStudents redraws from that object, choosing
 * between the list and an empty message and adding a footer for Google-or-email sign-in classes.
 * After an add, edit or delete, rows are redrawn through the adapter found by getAdapter. That
 * method unwraps the HeaderViewListAdapter the ListView uses once a footer is added. mApiCallback
 * tracks the running student fetch, which is cancelled before the next fetch, on back and on
 * destroy.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageStudentAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * The activity handles row taps (edit) and long presses (delete) itself.
 */
public class ManageStudentsActivity extends ToolbarBaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    //region Fields

    private ListView mListView;
    private View mProgressView;
    private View mAddStudentView;
    private Button mAddStudentButton;
    private EditText mStudentNameEditText;
    private TextView mEmptyTextView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Inflated once in onCreate and reused; attached to the list only when the class signs in with
     * Google or email.
     */
    private View mGoogleClassFooterView;

    /**
     * Only the student-list fetch is kept here; the add-student request is not, so it is never
     * cancelled.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    //endregion

    private void didLoadStudents(MCClass mcClass) {
        // Also called with cached data from onCreate before any fetch has finished, so it must
        // work from the MCClass object alone.
        mProgressView.setVisibility(View.GONE);

        mPtrFrameLayout.refreshComplete();

        // The add-student row is hidden for classes in Google-or-email sign-in mode and shown for
        // the others.
        if (mcClass.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            mAddStudentView.setVisibility(View.GONE);
        } else {
            mAddStudentView.setVisibility(View.VISIBLE);
        }

        List<Person> students = mcClass.getStudents();
        // An empty class gets no adapter, which is why getAdapter can return null and callers
        // check for it.
        if (students.isEmpty()) {
            mPtrFrameLayout.setVisibility(View.INVISIBLE);
            mEmptyTextView.setVisibility(View.VISIBLE);

            if (mcClass.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
                mEmptyTextView.setText(R.string.activity_manage_students_email_sign_in_empty_state_text);
            } else {
                mEmptyTextView.setText("No Students");
            }
        } else {
            mPtrFrameLayout.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.INVISIBLE);

            mListView.setAdapter(new ManageStudentAdapter(this, students));
        }


        // Removes the footer before deciding whether to add it, so repeated reloads never attach a
        // second copy.
        if (mListView.getFooterViewsCount() > 0)  {
            mListView.removeFooterView(mGoogleClassFooterView);
        }

        if (mcClass.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            // Passing false makes the footer unselectable, so tapping it does not reach
            // onItemClick.
            mListView.addFooterView(mGoogleClassFooterView, null, false);
        }
    }

    /**
     * Once a footer is attached the ListView returns its adapter wrapped in a
     * HeaderViewListAdapter, so that case is unwrapped here. Null means no adapter has been set
     * yet, for example for an empty class or before the first load.
     */
    private ManageStudentAdapter getAdapter() {
        ListAdapter listAdapter = mListView.getAdapter();
        if (listAdapter instanceof ManageStudentAdapter) {
            return (ManageStudentAdapter) listAdapter;
        } else if (listAdapter instanceof HeaderViewListAdapter) {
            return (ManageStudentAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            return null;
        }
    }

    /**
     * With showProgressBar true, every content view is hidden behind the progress view until the
     * fetch ends; pull-to-refresh passes false to keep the list visible.
     */
    private void reloadStudents(final MCClass mcClass, boolean showProgressBar) {
        if (showProgressBar) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
            mAddStudentView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.GONE);
        }

        // Cancels any earlier fetch so its response cannot overwrite a newer one.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void failure(final NetworkAdaptor.Error error) {
                DialogUtils.showApiError(ManageStudentsActivity.this, error);
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
            }

            @Override
            public void success(StudentListResponse studentListResponse) {
                // Assign the response student list to the passed in mcClass local object
                mcClass.students = studentListResponse.students;
                // Called after the shared class object's student list has been replaced, before
                // the views are redrawn from it.
                Session.getInstance().synchronize();
                didLoadStudents(mcClass);
            }
        };
        // Update the mcclass object with the new students in class
        NetworkAdaptor.getStudents(mcClass.classId, mApiCallback);
    }

    private void resignFirstResponder(){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mStudentNameEditText.getWindowToken(), 0);
    }

    /**
     * Also called when the name field loses focus, so leaving the field with text in it adds the
     * student; empty text returns without a request.
     */
    public void didTapAddStudent(View v) {
        if (StringUtils.isEmpty(mStudentNameEditText.getText())) {
            return;
        }

        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Adding Student...", null);
        // The dialog cannot be dismissed by the user, so it stays until the request succeeds or
        // fails.
        loadingDialog.setCancellable(false);

        final MCClass mcClass = Session.getInstance().getClassObject();
        NetworkAdaptor.addStudent(mcClass.classId, mStudentNameEditText.getText().toString(), new NetworkAdaptor.APICallback<Person>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManageStudentsActivity.this, error);
            }

            @Override
            public void success(Person person) {
                loadingDialog.dismiss();
                mcClass.addStudent(person);
                ManageStudentAdapter adapter = getAdapter();
                // With no adapter yet (the first student in an empty class), a full redraw builds
                // one.
                if (adapter == null) {
                    didLoadStudents(mcClass);
                } else {
                    // The student's index in the class list is used as the scroll position, since
                    // the list has no header rows.
                    int index = mcClass.getStudents().indexOf(person);
                    mListView.smoothScrollToPosition(index);
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(ManageStudentsActivity.this, String.format("%s has been added to the class.", person.getDisplayName()), Toast.LENGTH_SHORT).show();
                // Clearing the field also disables the add button through the TextWatcher set up
                // in onCreate.
                mStudentNameEditText.setText("");
            }
        });
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_manage_student);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result only redraws the rows; it does not refetch.
        if (requestCode == Constants.REQUEST_CODE_EDIT_STUDENT_INFO_RESULT && resultCode == RESULT_OK) {
            // An OK result from the edit screen only redraws the existing rows.
            ManageStudentAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the running fetch, hides the keyboard and posts a session-refresh event after
        // the default back handling.
        super.onBackPressed();

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        resignFirstResponder();

        // Let listeners know the session data changed
        AppConfig.getInstance().getEventBus().post(new Session.SessionDidRefreshEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_students);
        setTitle(R.string.title_activity_manage_student);

        mProgressView = findViewById(R.id.progress_view);

        mListView = (ListView) findViewById(R.id.class_filter_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        mAddStudentView = findViewById(R.id.add_student_view);
        mAddStudentButton = (Button) findViewById(R.id.add_student_button);
        mStudentNameEditText = (EditText) findViewById(R.id.new_student_name_edit_text);
        mEmptyTextView = (TextView) findViewById(R.id.empty_message_label);

        // The editor action hides the keyboard; the focus listener below turns focus loss into an
        // add.
        mStudentNameEditText.setOnEditorActionListener(new KeyboardUtils.AutoHideKeyboardEditorAction());
        mStudentNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    didTapAddStudent(v);
                }
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the ListView attaches it as a footer later.
        mGoogleClassFooterView = inflater.inflate(R.layout.footer_label_view, null);
        TextView footer_label = (TextView) mGoogleClassFooterView.findViewById(R.id.footer_label);
        footer_label.setText(R.string.activity_manage_students_email_sign_in_empty_state_text);

        mStudentNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button is enabled only while the name field holds text.
                mAddStudentButton.setEnabled(StringUtils.isNotEmpty(mStudentNameEditText.getText()));
            }
        });

        final MCClass mcClass = Session.getInstance().getClassObject();

        // Pull-to-refresh refetches without showing the progress view.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout mPtrFrameLayout) {
                reloadStudents(mcClass, false);
                return null;
            }
        });

        // If the class already has a loaded list, it is drawn at once and the fetch refreshes it
        // in the background. If not, the progress view is shown until the fetch completes.
        boolean showProgressBar = mcClass.studentsListNotLoaded();
        reloadStudents(mcClass, showProgressBar);

        if (!showProgressBar) {
            didLoadStudents(mcClass);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ManageStudentAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        // The footer is not selectable, so the position here always refers to a student row.
        Person student = adapter.getItem(position);
        Intent intent = new Intent(this, EditStudentActivity.class);
        // The edited student is identified by id; changes come back through onActivityResult.
        intent.putExtra("STUDENT_ID", student.personId);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_STUDENT_INFO_RESULT);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final ManageStudentAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }

        Person student = adapter.getItem(position);
        MCClass mcClass = Session.getInstance().getClassObject();
        // Deletion goes through PersonController; its callback redraws the rows.
        PersonController.deleteStudent(this, mcClass, student, person -> adapter.notifyDataSetChanged());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the button state on resume, since the text may have changed without the
        // TextWatcher running.
        mAddStudentButton.setEnabled(StringUtils.isNotEmpty(mStudentNameEditText.getText()));
    }

    @Override
    public void onDestroy() {
        if (mApiCallback != null) {
            // Cancels the student fetch so its callback does not touch views after destruction.
            mApiCallback.cancel();
        }
        super.onDestroy();
    }
}
