/*
 * Abstract base for account-creation screens that collect first name, last name, email and
 * password. Subclasses pick the layout, say whether GDPR data protections apply and send the data
 * in createAccount. When protections apply, onCreate starts fetching them in the background. A
 * submit, from the button or the keyboard Done action, validates the fields and waits for that
 * fetch. If the protections need acceptance, it routes through PrivacyPromisesDialogActivity,
 * whose OK result stores the requirements string and then calls createAccount. Text watchers on
 * all four fields switch the create button on and off as the user types.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRProtectionsInfo;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PasswordEditText;

public abstract class CreateAccountInfoBasicActivity extends ToolbarBaseActivity {
    /**
     * Non-null while a fetch is pending or after it succeeds; set to null on failure, which
     * initiateCreateAccount treats as the signal to fetch again.
     */
    private NetworkAdaptor.APICallback<GDPRProtectionsInfo> mDataProtectionsCallback;
    /**
     * Null until a fetch succeeds; stays null when the subclass does not require protections.
     */
    private GDPRDataProtections mDataProtections;

    protected EditText mFirstNameEditText;
    protected EditText mLastNameEditText;
    protected EditText mEmailEditText;
    protected PasswordEditText mPasswordEditText;
    private TextView mShowPasswordTextView;
    private Button mCreateAccountButton;
    /**
     * Set only from the privacy dialog's OK result, just before createAccount, and exposed to
     * subclasses; it stays null when no such result has arrived.
     */
    protected String mDataProtectionRequirements;

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_account_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The protections fetch starts before the layout is built. If it has not finished, or has
        // failed, by the time the user submits, mDataProtections is still null and the account is
        // not created; a failed fetch is started again.
        final boolean dataProtectionsRequired = requiresGDPRProtections();
        if (dataProtectionsRequired) {
            fetchGDPRProtections();
        }
        setContentView(getLayoutId());
        setTitle(R.string.title_activity_create_teacher_account);
        mFirstNameEditText = (EditText) findViewById(R.id.first_name);
        mLastNameEditText = (EditText) findViewById(R.id.last_name);
        mEmailEditText = (EditText) findViewById(R.id.user_email);
        mPasswordEditText = (PasswordEditText) findViewById(R.id.user_password);
        // Returning true consumes every editor action, not only Done; other actions simply do
        // nothing.
        mPasswordEditText.setOnEditorActionListener((textView, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                initiateCreateAccount();
            }
            return true;
        });
        TextView privacyTextView = (TextView) findViewById(R.id.tos_privacy_text_view);
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms and privacy text appears only when protections are required;
        // LinkMovementMethod makes its links clickable.
        privacyTextView.setVisibility(dataProtectionsRequired ? View.VISIBLE : View.GONE);
        mCreateAccountButton = (Button) findViewById(R.id.create_account_button);
        mCreateAccountButton.setOnClickListener(v -> initiateCreateAccount());
        mShowPasswordTextView = (TextView) findViewById(R.id.show_password_button);
        mShowPasswordTextView.setOnClickListener(v -> mPasswordEditText.toggle(mShowPasswordTextView));
        addTextListeners();
    }

    /**
     * Runs the same four checks as validateUserCredentials, but without moving focus or showing
     * dialogs, so it is cheap enough to run on every keystroke.
     */
    protected boolean hasValidAccountCreationFields() {
        return AccountUtils.isFirstNameValid(getFirstName())
                && AccountUtils.isLastNameValid(getLastName())
                && AccountUtils.isEmailAddressValid(getEmail())
                && AccountUtils.isPasswordValid(getPassword());
    }

    private void fetchGDPRProtections() {
        mDataProtectionsCallback = new NetworkAdaptor.APICallback<GDPRProtectionsInfo>() {
            @Override
            public void success(GDPRProtectionsInfo response) {
                mDataProtections = response.dataProtections;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Clearing the callback marks the fetch as retryable; a successful fetch keeps it
                // set, so no second fetch is started.
                mDataProtectionsCallback = null;
            }
        };
        NetworkAdaptor.getGDPRDataProtectionFlags(mDataProtectionsCallback);
    }

    @Override
    protected void onDestroy() {
        // Cancels the protections request, if one was made, when the activity is destroyed.
        if (mDataProtectionsCallback != null) {
            mDataProtectionsCallback.cancel();
        }
        super.onDestroy();
    }

    private void showPrivacyPromisesDialog() {
        final Intent protectionsIntent = PrivacyPromisesDialogActivity.getIntentWithProtections(this, mDataProtections, false);
        startActivityForResult(protectionsIntent, Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result goes on; a cancelled dialog leaves the user on the form with no
        // account created. The field values are read again from the EditTexts at this point, and
        // data is used without a null check.
        if (requestCode == Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES
                && resultCode == Activity.RESULT_OK) {
            final String firstName = this.getFirstName();
            final String lastName = this.getLastName();
            final String emailAddress = this.getEmail();
            final String password = this.getPassword();
            // The requirements extra is read as a Serializable and cast to String.
            mDataProtectionRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            this.createAccount(firstName, lastName, emailAddress, password);
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_create_account_basic;
    }

    abstract protected boolean requiresGDPRProtections();

    abstract protected void createAccount(String firstName, String lastName, String email, String password);

    private void addTextListeners() {
        // One shared callback for all four watchers, so an edit to any field re-checks all four
        // before the button state is set.
        Utils.ConditionalCallback isValidCallback = new Utils.ConditionalCallback() {
            @Override
            public boolean doesPass() {
                return hasValidAccountCreationFields();
            }
        };

        EditTextUtils.addEnableButtonTextWatcher(mFirstNameEditText, mCreateAccountButton, isValidCallback);
        EditTextUtils.addEnableButtonTextWatcher(mLastNameEditText, mCreateAccountButton, isValidCallback);
        EditTextUtils.addEnableButtonTextWatcher(mEmailEditText, mCreateAccountButton, isValidCallback);
        EditTextUtils.addEnableButtonTextWatcher(mPasswordEditText, mCreateAccountButton, isValidCallback);
    }

    private void dismissKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mFirstNameEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mLastNameEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
    }

    protected String getFirstName() {
        return mFirstNameEditText.getText().toString();
    }

    protected String getLastName() {
		return mLastNameEditText.getText().toString();
	}

    protected String getEmail() {
        return mEmailEditText.getText().toString();
    }

    protected String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    protected void initiateCreateAccount() {
        final String firstName = this.getFirstName();
        final String lastName = this.getLastName();
        final String emailAddress = this.getEmail();
        final String password = this.getPassword();
        // Example: protections are required and the fetch is still pending, so the callback is set
        // and mDataProtections is null; the method returns silently and the user must submit
        // again. If the fetch had failed, the callback is null, so a new fetch starts, but this
        // submit still returns without creating anything.
        if (validateUserCredentials(firstName, lastName, emailAddress, password)) {
            if (requiresGDPRProtections() && mDataProtections == null) {
                if (mDataProtectionsCallback == null) {
                    fetchGDPRProtections();
                }
                return;
            }
            dismissKeyboard();
            // Protections that were fetched but need no acceptance, or protections that are not
            // required at all, lead straight to createAccount.
            if (mDataProtections != null && mDataProtections.requiresProtectionsAcceptance()) {
                showPrivacyPromisesDialog();
            } else {
                this.createAccount(firstName, lastName, emailAddress, password);
            }
        }
    }

    /**
     * Checks run in field order and stop at the first failure, so only one error dialog appears
     * and focus moves to that field; for email and password the cursor goes to the end of the
     * text.
     */
    private boolean validateUserCredentials(String firstName, String lastName, String emailAddress, String password) {
        if (!AccountUtils.isFirstNameValid(firstName)) {
            mFirstNameEditText.requestFocus();
            DialogUtils.showErrorMessage(this, getString(R.string.create_account_no_first_name));
            return false;
        }

        if (!AccountUtils.isLastNameValid(lastName)) {
            mLastNameEditText.requestFocus();
            DialogUtils.showErrorMessage(this, getString(R.string.create_account_no_last_name));
            return false;
        }

        if (!AccountUtils.isEmailAddressValid(emailAddress)) {
            EditTextUtils.requestFocusAtEnd(mEmailEditText);
            DialogUtils.showErrorMessage(this, getString(R.string.create_account_invalid_email));
            return false;
        }

        if (!AccountUtils.isPasswordValid(password)) {
            EditTextUtils.requestFocusAtEnd(mPasswordEditText);
            // The password error text comes from AccountUtils and depends on the entered password,
            // rather than being a fixed string resource.
            DialogUtils.showErrorMessage(this, AccountUtils.invalidPasswordErrorMessage(password, this));
            return false;
        }

        return true;
    }
}
