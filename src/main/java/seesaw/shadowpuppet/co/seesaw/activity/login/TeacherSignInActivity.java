/*
 * Teacher version of the shared sign-in screen, where email and Google logins both end in
 * LoginUtils.handleTeacherLoginResponse. A Google login that needs terms acceptance stores the
 * Google account and opens the privacy promises dialog. On RESULT_OK, onActivityResult resumes
 * sign-in through the inherited mGoogleLoginManager. A Google login whose person has no
 * teachClassList also logs a teacher-account-created event first.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class TeacherSignInActivity extends BaseSignInActivity {

    /**
     * Set when terms acceptance is required and read when the privacy dialog returns.
     */
    private GoogleSignInAccount mGoogleAccount;

    // Presenter
    private BaseSignInPresenter mPresenter;

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the base presenter directly, since teachers have no class-join step.
        mPresenter = new BaseSignInPresenter<>(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle any navigation that occurs from PrivacyPromisesDialogActivity
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES) {
            String dataProtectionRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            mGoogleLoginManager.continueSignIn(this.mGoogleAccount, dataProtectionRequirements);
        }
    }

    //endregion

    //region Login

    @Override
    protected void handleLoginResponse(final AccountLoginResponse loginResponse) {
        handleAccountLoginResponse(loginResponse);
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        // A null teachClassList counts as a newly created teacher account, so the event is logged
        // before the login is handled.
        if (loginResponse.person.teachClassList == null) {
            FirebaseUtils.logTeacherAccountCreatedEvent(this);
        }

        handleAccountLoginResponse(loginResponse);
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections protections, GoogleSignInAccount googleAccount) {
        mGoogleAccount = googleAccount;
        Intent intent = PrivacyPromisesDialogActivity.getIntentWithProtections(TeacherSignInActivity.this, protections, false);
        startActivityForResult(intent, Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES);
    }

    /**
     * Shared end point for email and Google logins.
     */
    private void handleAccountLoginResponse(AccountLoginResponse loginResponse) {
        LoginUtils.handleTeacherLoginResponse(this, loginResponse);
    }

    //endregion

    // region UI

    @Override
    protected View.OnClickListener getCreateAccountOnClickListener() {
        // The create-account button opens teacher account creation for a result.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherSignInActivity.this, CreateTeacherAccountInfoActivity.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_ACCOUNT_RESULT);
            }
        };
    }

    @Override
    protected String getToolbarCenterTitle() {
        // Reuses the title string of the teacher login options screen.
        return getString(R.string.title_activity_teacher_login_options);
    }

    //endregion

    //region Accessors

    @Override
    protected Session.SessionType getTargetSessionType() {
        return Session.SessionType.TEACHER;
    }

    @Override
    protected BaseSignInPresenter getPresenter() {
        return mPresenter;
    }

    //endregion
}
