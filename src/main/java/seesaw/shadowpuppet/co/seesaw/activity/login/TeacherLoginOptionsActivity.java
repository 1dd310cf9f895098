/*
 * Teacher landing screen that offers account creation, email sign-in, Google sign-in and Clever
 * sign-in. Google sign-in runs through GoogleLoginManager. When terms acceptance is required, the
 * Google account is stored and the privacy promises dialog opens; a RESULT_OK from it resumes
 * sign-in with that account and the returned requirements. onActivityResult first offers every
 * result to the manager, then handles privacy acceptance, and closes this screen when the email
 * sign-in screen returns with a valid session.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class TeacherLoginOptionsActivity extends ToolbarBaseActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    private GoogleLoginManager mGoogleLoginManager;
    /**
     * Held between onGoogleLoginManagerRequiresTOSAcceptance and the privacy dialog's result,
     * where it is passed to continueSignIn.
     */
    private GoogleSignInAccount mGoogleSignInAccount;
    private View mSignInWithGoogleView;

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacher_login_options);

        // The "teacher" string is the role handed to the manager for Google sign-in from this
        // screen.
        mGoogleLoginManager = new GoogleLoginManager(this, this, "teacher");

        mSignInWithGoogleView = findViewById(R.id.sign_in_with_gplus_button);

        // Hide Google sign-in on Kindle Fire
        if (Utils.isKindleFire()) {
            mSignInWithGoogleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the manager reports that it handled the result, nothing below runs.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Only an accepted privacy dialog continues Google sign-in; a cancelled one leaves the
        // user on this screen. The requirements come back as a String extra.
        if (requestCode == Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES && resultCode == Activity.RESULT_OK) {
            String dataProtectionRequirements = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
            mGoogleLoginManager.continueSignIn(mGoogleSignInAccount, dataProtectionRequirements);

        } else {

            // Result of the direct sign in page
            if (requestCode == Constants.REQUEST_CODE_SIGN_IN_ACTIVITY_RESULT && Session.getInstance().hasValidSession()) {
                finish(); // Close the landing activity when the sign in page was successful
            }
        }
    }

    //endregion

    //region UI

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_teacher_login_options);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    public void didTapSignUpWithSeesaw(View view) {
        Intent intent = new Intent(this, CreateTeacherAccountInfoActivity.class);
        // No branch in onActivityResult checks this request code.
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_ACCOUNT_RESULT);
    }

    public void didTapSignInWithGoogle(View view) {
        mGoogleLoginManager.signInWithGoogle();
    }

    public void didTapSignIn(View view) {
        Intent intent = new Intent(this, AccountSignInActivity.class);
        // The ROLE extra tells the sign-in screen which role is signing in.
        intent.putExtra("ROLE", "teacher");
        startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_ACTIVITY_RESULT);
    }

    public void didTapSignInWithClever(View view) {
        Intent intent = new Intent(this, CleverLoginActivity.class);
        intent.putExtra("REQUEST_KEY_SESSION_TYPE", Session.SessionType.TEACHER);
        // Started without a result code, so onActivityResult never closes this screen after a
        // Clever login.
        startActivity(intent);
    }

    //endregion

    //region GoogleLoginManager.GoogleLoginManagerListener

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        LoginUtils.handleTeacherLoginResponse(this, loginResponse);
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections dataProtectionRequirements, GoogleSignInAccount googleAccount) {
        // Kept so continueSignIn can use it once the privacy dialog returns RESULT_OK.
        mGoogleSignInAccount = googleAccount;

        Intent intent = PrivacyPromisesDialogActivity.getIntentWithProtections(this, dataProtectionRequirements, false);
        startActivityForResult(intent, Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES);
    }

    //endregion
}
