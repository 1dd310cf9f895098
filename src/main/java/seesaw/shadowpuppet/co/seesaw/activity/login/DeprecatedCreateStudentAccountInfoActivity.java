/*
 * Creates a student account and then signs the new student in, as a subclass that supplies the
 * account-creation step to its base class. createAccount sends the names, credentials and the join
 * code from the launching intent, and on success chains straight into login with the same email
 * and password. A successful login stores the student session and opens WelcomeActivity marked as
 * a new account. Both in-flight callbacks are kept in fields so onDestroy can cancel them.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateStudentResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class DeprecatedCreateStudentAccountInfoActivity extends CreateAccountInfoBasicActivity
{
    /**
     * Held so onDestroy can cancel a pending create request; the login callback below is kept for
     * the same reason.
     */
    private NetworkAdaptor.APICallback mCreateAccountCallback;
    private NetworkAdaptor.APICallback mLoginCallback;
    // The join code when join a class
    private String mJoinCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Null when the launching intent carries no "join_code" extra; it is passed unchanged to
        // createStudent.
        this.mJoinCode = this.getIntent().getStringExtra("join_code");
    }

    @Override
    protected void onDestroy()
    {
        // Each callback is cancelled and cleared so a reply that arrives after the activity is
        // gone does not dismiss dialogs or start activities on a destroyed context.
        if ( this.mCreateAccountCallback != null )
        {
            this.mCreateAccountCallback.cancel();
            this.mCreateAccountCallback = null;
        }
        if ( this.mLoginCallback != null )
        {
            this.mLoginCallback.cancel();
            this.mLoginCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false, so this subclass asks for no GDPR protections from its base class.
     */
    protected boolean requiresGDPRProtections()
    {
        return false;
    }

    protected void createAccount(String firstName, String lastName, final String email, final String pw)
    {
        final MaterialDialog ad = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        // The spinner cannot be dismissed by the user because it stays up across two requests:
        // account creation and then login.
        ad.setCancellable(false);
        this.mCreateAccountCallback = new NetworkAdaptor.APICallback<CreateStudentResponse>()
        {
            public void success(CreateStudentResponse obj)
            {
                // The spinner is passed on rather than dismissed, so it covers the login that
                // follows; login dismisses it on either outcome.
                DeprecatedCreateStudentAccountInfoActivity.this.login(email, pw, ad);
            }

            public void failure(NetworkAdaptor.Error error)
            {
                ad.dismiss();
                DialogUtils.showApiError(DeprecatedCreateStudentAccountInfoActivity.this, error);
            }
        };
        NetworkAdaptor.createStudent(email, pw, firstName, lastName, this.mJoinCode, this.mCreateAccountCallback);
    }

    private void login(String email, String pw, final MaterialDialog ad)
    {
        this.mLoginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>()
        {
            public void success(AccountLoginResponse accountLoginResponse)
            {
                // The session is stored before the spinner closes and the next screen starts, so
                // WelcomeActivity sees a logged-in student.
                Session.getInstance().login(accountLoginResponse.person, accountLoginResponse.userToken, Session.SessionType.STUDENT);
                ad.dismiss();
                DeprecatedCreateStudentAccountInfoActivity.this.startHomeActivity();
            }

            public void failure(NetworkAdaptor.Error error)
            {
                ad.dismiss();
                DialogUtils.showApiError(DeprecatedCreateStudentAccountInfoActivity.this, error);
            }
        };
        NetworkAdaptor.logIn(email, pw, "student", this.mLoginCallback);
    }

    private void startHomeActivity()
    {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing WelcomeActivity in the task and clears the
        // activities above it. The same intent, with IS_NEW_ACCOUNT set, is also set as this
        // activity's OK result.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_NEW_ACCOUNT", true);
        this.setResult(RESULT_OK, intent);
        this.startActivity(intent);

    }
}
