/*
 * Provides a shared sign-in screen that subclasses specialise by supplying a presenter, a session
 * type, an optional create-account action and the handling of a successful login. Email sign-in
 * and forgot-password both go through the presenter. A processing dialog is shown before each
 * request and dismissed in each of the four presenter callbacks. The role sent with requests and
 * given to the Google login manager is derived from getTargetSessionType, and Clever sign-in is
 * launched with that session type. The sign-in button is gated by the form's validity, and the
 * keyboard's Done action validates again and shows error dialogs.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PasswordEditText;

public abstract class BaseSignInActivity extends ToolbarBaseActivity
        implements GoogleLoginManager.GoogleLoginManagerListener, BaseSignInPresenter.BaseSignInPresenterCallback {

    protected EditText mEmailEditText;
    /**
     * Created in onCreate with the role; onActivityResult forwards every result to it.
     */
    protected GoogleLoginManager mGoogleLoginManager;

    private PasswordEditText mPasswordEditText;
    private Button mSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_sign_in);

        mEmailEditText = findViewById(R.id.user_email);
        mPasswordEditText = findViewById(R.id.user_password);
        mPasswordEditText.setOnEditorActionListener((textView, id, keyEvent) -> {
            // Only Done is handled, but true is returned for every action, so other editor actions
            // are consumed too. The email format is checked before the password, and the first
            // failure shows a dialog and moves focus to that field.
            if (id == EditorInfo.IME_ACTION_DONE) {
                String email = getEmail();
                if (!AccountUtils.isEmailAddressValid(email)) {
                    EditTextUtils.requestFocusAtEnd(mEmailEditText);
                    DialogUtils.showErrorMessage(BaseSignInActivity.this, getString(R.string.create_account_invalid_email));
                } else {
                    String password = getPassword();
                    if (StringUtils.isEmpty(password)) {
                        mPasswordEditText.requestFocus();
                        DialogUtils.showErrorMessage(BaseSignInActivity.this, getString(R.string.create_account_no_password));
                    } else {
                        signIn();
                    }
                }
            }
            return true;
        });
        mSignInButton = findViewById(R.id.account_sign_in_button);
        // signIn does no validation of its own; the text watchers added below gate this button
        // with hasValidLoginCredentials.
        mSignInButton.setOnClickListener(view -> signIn());

        addTextListeners();

        findViewById(R.id.forgot_password_button).setOnClickListener(v -> handleDidTapForgotPassword());
        TextView showPasswordButton = findViewById(R.id.show_password_button);
        showPasswordButton.setOnClickListener(view -> mPasswordEditText.toggle(showPasswordButton));

        findViewById(R.id.clever_sign_in).setOnClickListener(v -> {
            Intent intent = new Intent(this, CleverLoginActivity.class);
            intent.putExtra("REQUEST_KEY_SESSION_TYPE", getTargetSessionType());
            startActivity(intent);
        });

        // getRole calls getTargetSessionType, so subclasses must be able to answer it by this
        // point in onCreate.
        mGoogleLoginManager = new GoogleLoginManager(this, this, getRole());
        Utils.configureSignInWithGoogleButton(this, mGoogleLoginManager);

        Button signUpAccountButton = (Button) findViewById(R.id.account_creation_button);
        View.OnClickListener createAccountOnClickListener = getCreateAccountOnClickListener();
        // A null listener from the subclass hides the create-account button entirely.
        if (createAccountOnClickListener == null) {
            signUpAccountButton.setVisibility(View.GONE);
        } else {
            signUpAccountButton.setVisibility(View.VISIBLE);
            signUpAccountButton.setOnClickListener(createAccountOnClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prefills the email last used for this session type each time the screen resumes.
        String emailAddress = Session.getInstance().getPreviousSignInEmailAddress(getTargetSessionType());
        if (emailAddress != null) {
            mEmailEditText.setText(emailAddress);
        }
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the Google login manager after the base class has handled them.
        mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The presenter is told before the activity's own teardown runs.
        getPresenter().onDestroy();
        super.onDestroy();
    }

    @Override
    public void requestResetPasswordDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(BaseSignInActivity.this, error);
    }

    @Override
    public void signInDidSucceed(AccountLoginResponse loginResponse) {
        dismissLoadingDialog();
        handleLoginResponse(loginResponse);
    }

    @Override
    public void signInDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(BaseSignInActivity.this, error);
    }

    @Override
    public void requestResetPasswordDidSucceed() {
        dismissLoadingDialog();
        DialogUtils.showAlert(BaseSignInActivity.this, getString(R.string.dialog_sign_in_forgot_password_title),
                getString(R.string.dialog_sign_in_forgot_password_message));
    }

    protected void showProcessingDialog() {
        showLoadingDialog(getString(R.string.processing_indicator_message), false);
    }

    /**
     * Receives signIn, requestResetPassword and onDestroy; its outcomes come back through the four
     * callback methods above.
     */
    protected abstract BaseSignInPresenter getPresenter();
    protected abstract View.OnClickListener getCreateAccountOnClickListener();
    protected abstract void handleLoginResponse(AccountLoginResponse loginResponse);
    protected abstract Session.SessionType getTargetSessionType();

    private boolean hasValidLoginCredentials() {
        return AccountUtils.isEmailAddressValid(getEmail()) &&
                !StringUtils.isEmpty(getPassword());
    }

    private void addTextListeners() {
        Utils.ConditionalCallback passCondition = new Utils.ConditionalCallback() {
            @Override
            public boolean doesPass() {
                return hasValidLoginCredentials();
            }
        };

        EditTextUtils.addEnableButtonTextWatcher(mEmailEditText, mSignInButton, passCondition);
        EditTextUtils.addEnableButtonTextWatcher(mPasswordEditText, mSignInButton, passCondition);
    }

    private void handleDidTapForgotPassword() {
        String emailAddress = getEmail();

        // Requires a well-formed email, not just a non-empty one, before asking for a reset.
        if (!AccountUtils.isEmailAddressValid(emailAddress)) {
            mEmailEditText.requestFocus();
            DialogUtils.showErrorMessage(this, getString(R.string.create_account_invalid_email));
        } else {
            KeyboardUtils.hideKeyboard(this);

            showProcessingDialog();

            getPresenter().requestResetPassword(emailAddress);
        }
    }

    private void signIn() {
        KeyboardUtils.hideKeyboard(this);

        showProcessingDialog();

        // Email and password are read from the fields at call time, and the role is derived from
        // the session type.
        getPresenter().signIn(getEmail(), getPassword(), getRole());
    }

    private String getEmail() { return mEmailEditText.getText().toString(); }
    private String getPassword() { return mPasswordEditText.getText().toString(); }
    /**
     * Maps the subclass's session type to the role string sent to the server and to Google
     * sign-in.
     */
    private String getRole() { return Session.getLoginRoleForSessionType(getTargetSessionType()); }
}
