/*
 * Signs a parent, student or teacher into an existing account with email and password, then sends
 * each role to the screen it needs next. The role string from the launching intent picks both the
 * toolbar title and mSessionType. mSessionType later selects the success handler and the
 * remembered email. attemptLogin validates the form, shows a loading dialog and sends the login
 * request. On success, the user is logged in and WelcomeActivity opens, except that parents
 * without children are first offered to add one and students without classes are sent to join one;
 * the add-child and join-class results return through onActivityResult, which completes the
 * pending login.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PasswordEditText;

public class AccountSignInActivity extends ToolbarBaseActivity {

    /**
     * Intent extra key for the role; onCreate requires it, and getToolbarCenterTitle accepts only
     * "parent", "student" or "teacher".
     */
    public static final String INTENT_PARAM_ROLE = "ROLE";

    /**
     * Held in a field so the loading dialog's cancel action can reach the request in progress;
     * replaced on each forgot-password tap.
     */
    private NetworkAdaptor.APICallback<EmptyResponse> mForgotPasswordCallback = null;
    private NetworkAdaptor.APICallback<AccountLoginResponse> mSignInRequestCallback = null;
    private EditText mEmailEditText;
    private PasswordEditText mPasswordEditText;
    private Button mSignInButton;
    /**
     * Login response kept only while a parent with no children is adding one; onActivityResult
     * adds the child, logs in with it and clears it.
     */
    private AccountLoginResponse mLoginResponse;
    /**
     * Assigned only inside getToolbarCenterTitle from mRole and null until that runs; onResume and
     * the sign-in success switch both read it.
     */
    private Session.SessionType mSessionType;
    private String mRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_in);

        mEmailEditText = findViewById(R.id.email);
        // getExtras() is used directly, so the activity must be started with extras, and a missing
        // ROLE extra makes checkNotNull throw.
        mRole = getIntent().getExtras().getString(INTENT_PARAM_ROLE);
        Preconditions.checkNotNull(mRole);
        // Runs after mRole is read; getToolbarCenterTitle, which derives the title from mRole,
        // returns null while it is unset.
        refreshCenterTitleText();

        mPasswordEditText = findViewById(R.id.password);
        mPasswordEditText.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL covers the Enter key as well as the Done action; returning true consumes
            // the event so it is not handled twice.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });
        mSignInButton = findViewById(R.id.account_sign_in_button);
        mSignInButton.setOnClickListener(view -> attemptLogin());

        addTextListeners();

        findViewById(R.id.forgot_password_button).setOnClickListener(v -> handleDidTapForgotPassword());
        TextView showPasswordButton = findViewById(R.id.show_password_button);
        showPasswordButton.setOnClickListener(view -> mPasswordEditText.toggle(showPasswordButton));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prefills the email last used for this session type and moves focus to the password, so a
        // returning user only types the password.
        String emailAddress = Session.getInstance().getPreviousSignInEmailAddress(mSessionType);
        if (emailAddress != null) {
            mEmailEditText.setText(emailAddress);
            mPasswordEditText.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        resignFirstResponder();
        super.onBackPressed();
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        if (mRole == null) {
            return null;
        }
        String title = "";
        // Setting mSessionType here ties the session type to the same role switch as the title; an
        // unrecognised role throws AssertionError instead of falling back to a default.
        switch (mRole) {
            case "parent":
                mSessionType = Session.SessionType.PARENT;
                title = getString(R.string.sign_in_family);
                break;
            case "student":
                mSessionType = Session.SessionType.STUDENT;
                title = getString(R.string.activity_title_student_sign_in);
                break;
            case "teacher":
                mSessionType = Session.SessionType.TEACHER;
                title = getString(R.string.activity_title_teacher_sign_in);
                break;
            default:
                AssertionError error = new AssertionError();
                throw error;
        }
        return title;
    }

    /**
     * Result from adding a child to the parent account.
     * Log in after saving child.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Add-child result: the child returned by the scanner flow is appended to the person in
        // the held login response, and that response is then used to log in as a parent.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT) {
            if (data.hasExtra("ADDED_CHILD")) {
                Person addedChild = (Person) data.getSerializableExtra("ADDED_CHILD");
                Person person = mLoginResponse.person;
                // This parent had a null or empty list when the dialog was shown, so the list may
                // need creating before the add.
                if (person.childrenList == null) {
                    person.childrenList = new APIObjectList<>();
                }
                mLoginResponse.person.childrenList.addObject(addedChild);

                Session.getInstance().login(mLoginResponse.person, mLoginResponse.userToken, Session.SessionType.PARENT);
                // Cleared once used so a later result cannot log in with the same response again.
                mLoginResponse = null;
                startHomeActivity();
            }
        } else if (requestCode == Constants.REQUEST_CODE_JOIN_CLASS_RESULT && Session.getInstance().hasValidSession()) {
            // Join-class result: opens home only if a valid session exists by now; otherwise the
            // user stays on this screen.
            startHomeActivity();
        }
    }

    /**
     * Errors are shown if the password is empty or the email is not formatted correctly.
     * If there are no errors, then log in.
     */
    public void attemptLogin() {
        // Reset errors.
        mEmailEditText.setError(null);
        mPasswordEditText.setError(null);

        // Store values at the time of the login attempt.
        String emailAddress = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // cancel records any validation failure, and focusView ends on the last failing field that
        // was checked.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError(getString(R.string.error_field_required));
            focusView = mPasswordEditText;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailAddress)) {
            // Email is checked after the password, so it overwrites focusView: with an empty email
            // and an empty password, both errors show but focus goes to the email field.
            mEmailEditText.setError(getString(R.string.error_field_required));
            focusView = mEmailEditText;
            cancel = true;
        } else if (!AccountUtils.isEmailAddressValid(emailAddress)) {
            mEmailEditText.setError(getString(R.string.error_invalid_email));
            focusView = mEmailEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            resignFirstResponder();

            // Show a progress dialog.
            final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Signing in...", null);

            // Kept in a field; each valid attempt replaces it with a new callback.
            mSignInRequestCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
                @Override
                public void success(AccountLoginResponse response) {
                    loadingDialog.dismiss();

                    // Dispatches on mSessionType, which came from the same role that is sent with
                    // the request, so the handler matches the account type asked for.
                    switch (mSessionType) {
                        case TEACHER:
                            handleTeacherLoginResponse(response);
                            break;
                        case PARENT:
                            handleParentLoginResponse(response);
                            break;
                        case STUDENT:
                            handleStudentLoginResponse(response);
                            break;
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingDialog.dismiss();

                    DialogUtils.showApiError(AccountSignInActivity.this, error);
                }
            };

            NetworkAdaptor.logIn(emailAddress, password, mRole, mSignInRequestCallback);
        }
    }

    private void addTextListeners() {
        // The sign-in button is enabled only while the email is well formed and the password is
        // non-empty; the same condition is attached to both fields so editing either one
        // re-evaluates it.
        Utils.ConditionalCallback passCondition = new Utils.ConditionalCallback() {
            @Override
            public boolean doesPass() {
                return hasValidLoginCredentials();
            }
        };

        EditTextUtils.addEnableButtonTextWatcher(mEmailEditText, mSignInButton, passCondition);
        EditTextUtils.addEnableButtonTextWatcher(mPasswordEditText, mSignInButton, passCondition);
    }

    private boolean hasValidLoginCredentials() {
        return AccountUtils.isEmailAddressValid(mEmailEditText.getText().toString()) &&
                !StringUtils.isEmpty(mPasswordEditText.getText().toString());
    }

    private void resignFirstResponder() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for both fields' window tokens, since either field may hold focus.
        inputManager.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
    }

    private void handleTeacherLoginResponse(AccountLoginResponse loginResponse) {
        LoginUtils.handleTeacherLoginResponse(this, loginResponse);
    }

    private void handleParentLoginResponse(AccountLoginResponse loginResponse) {
        APIObjectList<Person> childList = loginResponse.person.childrenList;
        // A parent with a null or empty children list is not logged in yet; the dialog lets them
        // dismiss it or start adding a child.
        if (childList == null || childList.isEmpty()) {
            // show dialog to user to add a child
            final MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.setTitle("No Connected Children");
            materialDialog.setMessage("You are not connected to any children. If you have already requested access, you will be notified when your child's teacher approves your request. If you'd like to connect to a new child, tap \"Add Child\".");
            materialDialog.setNegativeButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            });
            materialDialog.setPositiveButton("Add Child", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    // Saved so onActivityResult can finish the login once the child has been
                    // added.
                    mLoginResponse = loginResponse;
                    Intent intent = new Intent(AccountSignInActivity.this, CreateParentAccountBarcodeScannerActivity.class);
                    CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                    // Tells the scanner screen it is in add-child mode and carries the user token
                    // from this login.
                    wrapper.mIsInAddChildMode = true;
                    wrapper.mAuthToken = loginResponse.userToken;
                    intent.putExtra("CreateParentAccountWrapperKey", wrapper);
                    // The result returns to onActivityResult under
                    // REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT.
                    startActivityForResult(intent, Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT);
                }
            });
            materialDialog.show();
        } else {
            Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.PARENT);
            startHomeActivity();
        }
    }

    private void handleStudentLoginResponse(AccountLoginResponse loginResponse) {
        APIObjectList<MCClass> classList = loginResponse.person.attendClassList;
        // Students with a null or empty class list are sent to enter a class code instead of being
        // logged in here.
        if (classList == null || classList.isEmpty()) {
            LoginUtils.startJoinClassCodeActivity(AccountSignInActivity.this, loginResponse);
        } else {
            Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.STUDENT);
            startHomeActivity();
        }
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP removes activities above an existing WelcomeActivity in the task; the same
        // intent is also set as this activity's RESULT_OK result, and IS_NEW_ACCOUNT is true on
        // every path.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_NEW_ACCOUNT", true);
        setResult(RESULT_OK, intent);
        startActivity(intent);
    }

    private void handleDidTapForgotPassword() {
        String emailAddress = mEmailEditText.getText().toString();

        // Only emptiness is checked here, not email format.
        if (emailAddress.length() == 0) {
            mEmailEditText.requestFocus();
            DialogUtils.showErrorMessage(this, "Please type in your email address.");
        } else {
            resignFirstResponder();

            // The cancel action reads mForgotPasswordCallback when it runs, so it reaches the
            // callback assigned just below even though the dialog is created first.
            final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Processing...", s -> {
                mForgotPasswordCallback.cancel();
                return null;
            });

            // Execute the call to request a password reset.
            mForgotPasswordCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse response) {
                    loadingDialog.dismiss();

                    DialogUtils.showAlert(AccountSignInActivity.this, getString(R.string.dialog_sign_in_forgot_password_title),
                            getString(R.string.dialog_sign_in_forgot_password_message));
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingDialog.dismiss();

                    DialogUtils.showApiError(AccountSignInActivity.this, error);
                }
            };
            NetworkAdaptor.resetPassword(emailAddress, mForgotPasswordCallback);
        }
    }
}
