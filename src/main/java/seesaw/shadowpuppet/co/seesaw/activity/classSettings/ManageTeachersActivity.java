/*
 * Shows the teachers of one class and lets the user remove a teacher or invite a co-teacher by
 * email, with every change going through NetworkAdaptor. onCreate picks the class from an intent
 * extra or the session and calls reload. reload's callback merges the fetched class into
 * mClassObject and hands its teachers to a new ManageTeachersAdapter. Each reload and onStop
 * cancels the stored mApiCallback before going on, and onRestart starts the load again while the
 * first-load progress view is still up. A removal edits the adapter in place once the server
 * confirms, while an invitation leaves the list as it is.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageTeachersAdapter;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusLimit;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;
import me.drakeet.materialdialog.MaterialDialog;

public class ManageTeachersActivity extends BaseActivity {
    private View mProgressView;
    private ListView mListView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Callback of the latest class-info request, kept so that the next reload or onStop can cancel
     * it. It is null until the first reload.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * The class being managed. Its classId goes into every request, and its teachers list feeds
     * the co-teacher limit check.
     */
    private MCClass mClassObject;

    /**
     * Swaps the progress view for the pull-to-refresh list and ends any running refresh animation.
     * It then installs a brand-new adapter, so nothing from an earlier load's adapter carries
     * over.
     */
    private void didLoadTeachers(APIObjectList<Person> people) {
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        mPtrFrameLayout.refreshComplete();

        ManageTeachersAdapter adapter = new ManageTeachersAdapter(this, people.objects);
        mListView.setAdapter(adapter);
    }

    /**
     * Reaching the cap already counts as exceeded: with maxCount 2 and 2 teachers, inviting is
     * blocked. The count comes from mClassObject, the class being managed.
     */
    private boolean isCoTeacherLimitExceeded (PlusLimit plusLimit) {
        return mClassObject.teachers.size() >= plusLimit.maxCount;
    }

    private void reload(boolean showProgress) {
        // Only the first load and the one restarted in onRestart hide the list. Pull-to-refresh
        // passes false, so the list stays visible under the refresh header.
        if (showProgress) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
        }

        // The previous callback is cancelled before the field is overwritten, since after that
        // this class would hold no reference to it.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // The list is shown again even if it was hidden, so after the error dialog the
                // user can pull to retry.
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
                DialogUtils.showApiError(ManageTeachersActivity.this, error);
            }

            @Override
            public void success(MCClass classObject) {
                // The managed class is updated before the list is shown.
                mClassObject.mergeClass(classObject);
                didLoadTeachers(classObject.teachers);
            }
        };

        NetworkAdaptor.getClassInfo(mClassObject.classId, mApiCallback);
    }

    private void removeTeacher(final Person teacher) {
        // The user can dismiss this dialog, but nothing here cancels the request. Its callback
        // still dismisses the dialog and updates the list.
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Removing...", null);
        materialDialog.setCanceledOnTouchOutside(true);
        materialDialog.setCancellable(true);

        NetworkAdaptor.removeTeacher(mClassObject.classId, teacher.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();

                DialogUtils.showApiError(ManageTeachersActivity.this, error);
            }

            @Override
            public void success(EmptyResponse emptyResponse) {
                materialDialog.dismiss();

                Toast.makeText(ManageTeachersActivity.this, "Teacher Removed!", Toast.LENGTH_SHORT).show();

                // Only the row in the current adapter is removed; the class is not reloaded.
                ManageTeachersAdapter adapter = (ManageTeachersAdapter) mListView.getAdapter();
                adapter.remove(teacher);
            }
        });
    }

    private void showCoteacherLimitAlertDialog(PlusLimit coTeacherPlusLimit) {
        // The alert's title and message come from the limit's errorInfo, not from strings in this
        // class.
        APIError alertError = coTeacherPlusLimit.errorInfo;
        DialogUtils.showAlert(this, alertError.errorTitle, alertError.errorMessage);
    }


    // ***** ACTIONS

    public void didTapDeleteTeacher(View view) {
        // The delete button's tag holds the Person of its row. An untagged view makes the tap do
        // nothing.
        final Person teacher = (Person) view.getTag();

        if (teacher == null) {
            return;
        }

        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(getString(R.string.activity_manage_teachers_remove_teacher_title, teacher.getDisplayName()));
        dialog.setMessage(getString(R.string.activity_manage_teachers_remove_teacher_body, teacher.getDisplayName()));

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // A teacher is removed only through this button. The confirm dialog closes before
        // removeTeacher opens its own loading dialog.
        dialog.setPositiveButton(R.string.activity_manage_teachers_remove_teacher_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                removeTeacher(teacher);
            }
        });

        dialog.show();
    }

    public void didTapInviteTeacher(View view) {
        // With a null co-teacher limit, no cap is checked and the invite dialog opens straight
        // away.
        final PlusLimit coTeachersPlusLimit = Session.getInstance().getPlusInfo().plusLimits.coTeachersPlusLimit;

        if (coTeachersPlusLimit != null) {
            if (isCoTeacherLimitExceeded(coTeachersPlusLimit)) {
                showCoteacherLimitAlertDialog(coTeachersPlusLimit);
                return;
            }
        }

        // The dialog's content is built in code: a prompt TextView above an email EditText,
        // stacked vertically.
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Invite co-teacher");

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        textView.setText("Enter the email address of the teacher you want to invite.");
        container.addView(textView);

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint("Email address");
        container.addView(editText);

        dialog.setContentView(container);

        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton("Send", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before both the validity check and the
                // request.
                String email = editText.getText().toString().trim();
                // An invalid address only shows a toast, and the dialog stays open so the address
                // can be corrected.
                if (!AccountUtils.isEmailAddressValid(email)) {
                    Toast.makeText(ManageTeachersActivity.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ManageTeachersActivity.this, "Sending invitation...", Toast.LENGTH_SHORT).show();

                    // The inviting user's own personId is sent along with the class and the email.
                    // The result only shows a toast or an error dialog; the teacher list is not
                    // reloaded.
                    NetworkAdaptor.inviteCoTeacher(mClassObject.classId, email, Session.getInstance().getPerson().personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                        @Override
                        public void failure(NetworkAdaptor.Error error) {
                            DialogUtils.showApiError(ManageTeachersActivity.this, error);
                        }

                        @Override
                        public void success(EmptyResponse emptyResponse) {
                            Toast.makeText(ManageTeachersActivity.this, "Invitation Sent!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The dialog closes as soon as the request is sent, before its result arrives.
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

        // Opens the keyboard on the email field once the dialog is on screen.
        KeyboardUtils.showKeyboard(ManageTeachersActivity.this, editText);
    }

    @Override
    protected int getDefaultAnimationType() {
        return BaseActivity.ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_teachers);

        mProgressView = findViewById(R.id.progress_view);
        mListView = (ListView) findViewById(R.id.manage_folders_list_view);
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        // A class passed in the intent takes priority over the session's class, so this screen can
        // manage a class other than the current one.
        if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE)) {
            mClassObject = (MCClass) getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);
        } else {
            mClassObject = Session.getInstance().getClassObject();
        }

        // Pulling to refresh reloads without the full-screen progress view.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout pullToRefreshLayout) {
                reload(false);
                return null;
            }
        });

        reload(true);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Starts the first load again if it was cancelled in onStop.
        if (mProgressView.getVisibility() == View.VISIBLE) {
            reload(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the load in flight when the screen stops. If that was the first load, the
        // progress view is still visible, and onRestart takes that as its cue to load again.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }
}
