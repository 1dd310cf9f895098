/*
 * Collects a first name, last name, email and password for a new teacher account, validates them
 * in that order and sends them to NetworkAdaptor.createTeacher. Submission is triggered from the
 * action bar's done item. While the request runs, a loading dialog that cannot be cancelled is
 * shown. On success, the app open is reported to the conversion tracker and the returned person
 * and token are passed to TeacherTutorialActivity; on failure, the API error is shown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mopub.mobileads.MoPubConversionTracker;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherTutorialActivity;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateTeacherResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CreateTeacherAccountActivity extends PushActivity {
    private EditText mFirstNameEditText = null;
    private EditText mLastNameEditText = null;
    private EditText mEmailEditText = null;
    private EditText mPasswordEditText = null;

    /**
     * Holds the callback of the latest request; each submit that passes validation replaces it.
     */
    private NetworkAdaptor.APICallback mCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_teacher_account);
        setTitle(R.string.title_activity_create_teacher_account);

        mFirstNameEditText = (EditText)findViewById(R.id.first_name);
        mLastNameEditText = (EditText)findViewById(R.id.last_name);
        mEmailEditText =(EditText) findViewById(R.id.parent_email);
        mPasswordEditText =(EditText) findViewById(R.id.parent_password);
    }

    public void didTapSubmit(){
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // Checks stop at the first failing field, which gets focus and the only message shown. For
        // example, an empty first name together with a bad email reports only the first name. The
        // password is checked only for being non-empty.
        if (firstName.length() == 0) {
            mFirstNameEditText.requestFocus();
            DialogUtils.showErrorMessage(this, "Please type in your first name.");
        } else if (lastName.length() == 0) {
            mLastNameEditText.requestFocus();
            DialogUtils.showErrorMessage(this, "Please type in your last name.");
        } else if (AccountUtils.isEmailAddressValid(email) == false) {
            mEmailEditText.requestFocus();
            DialogUtils.showErrorMessage(this, "Please type in an valid email address.");
        } else if (password.length() == 0) {
            mPasswordEditText.requestFocus();
            DialogUtils.showErrorMessage(this, "Please type in your password.");
        } else {

            // The keyboard is hidden before the loading dialog appears.
            resignFirstResponder();
            final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", null);
            // The loading dialog cannot be cancelled, so the user cannot submit twice while the
            // request runs. Both the success and failure paths dismiss it.
            materialDialog.setCancellable(false);

            mCallback = new NetworkAdaptor.APICallback<CreateTeacherResponse>() {
                @Override
                public void success(CreateTeacherResponse createTeacherResponse) {
                    materialDialog.dismiss();

                    // The app open is reported only after the account has been created.
                    new MoPubConversionTracker().reportAppOpen(CreateTeacherAccountActivity.this);

                    Toast.makeText(CreateTeacherAccountActivity.this, "Account Created!", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(CreateTeacherAccountActivity.this, TeacherTutorialActivity.class);
                    intent.putExtra("teacher", createTeacherResponse.person);
                    intent.putExtra("token", createTeacherResponse.userToken);
                    // The activity does not finish itself here, so it stays on the back stack
                    // behind the tutorial.
                    startActivity(intent);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    materialDialog.dismiss();
                    DialogUtils.showApiError(CreateTeacherAccountActivity.this, error);
                }
            };

            NetworkAdaptor.createTeacher(email, password, firstName, lastName, mCallback);
        }
    }

    public void didTapTermsOfService(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/about/terms"));
        startActivity(browserIntent);
    }

    /**
     * Hides the soft keyboard through the window tokens of the email and password fields.
     */
    private void resignFirstResponder() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item submits the form and consumes the event; any other item is left to
        // PushActivity.
        boolean isActionBarItemSelected = false;

        if (item.getItemId() ==  R.id.header_done_button) {
            didTapSubmit();
            isActionBarItemSelected = true;
        } else {
            isActionBarItemSelected = super.onOptionsItemSelected(item);
        }

        return isActionBarItemSelected;
    }
}
