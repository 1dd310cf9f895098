/*
 * Student sign-in chooser offering Seesaw email sign-in, Google sign-in, Clever sign-in or new
 * account creation. Google sign-in runs through a GoogleLoginManager that reports back through
 * onGoogleLoginManagerDidLogin, which decides between joining a class by join code, sending the
 * student to enter a class code, or logging straight in. A join code can come back from a
 * verify-join-code activity result and is held for the next Google login. mState and mJoinCode
 * survive recreation through the instance state bundle.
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
import seesaw.shadowpuppet.co.seesaw.model.API.JoinedClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class StudentLoginGoogleOrEmailActivity extends ToolbarBaseActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    private View mGoogleSignInView;
    private GoogleLoginManager mGoogleLoginManager;

    /**
     * Saved as its ordinal, so reordering the constants would change the state restored from an
     * older bundle.
     */
    private State mState = State.UNKNOWN;
    private enum State {
        UNKNOWN,
        SIGN_IN_SEESAW,
        SIGN_IN_GOOGLE,
    }

    // In case just join a class, hold on join code
    private String mJoinCode = null;

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_student_login_google_or_email_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_login_google_or_email_activity);

        mGoogleLoginManager = new GoogleLoginManager(this, this, "student");

        if (savedInstanceState != null) {
            // Restores by ordinal index, falling back to 0 (UNKNOWN) when the key is absent.
            mState = State.values()[savedInstanceState.getInt("mState", 0)];
            mJoinCode = savedInstanceState.getString("mJoinCode", null);
        }

        mGoogleSignInView = findViewById(R.id.sign_in_with_gplus_button);
        if (Utils.isKindleFire()) {
            // On Kindle Fire devices the Google sign-in button is hidden.
            mGoogleSignInView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google activity result...
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == Constants.REQUEST_CODE_VERIFY_JOIN_CODE && resultCode == Activity.RESULT_OK &&
                data != null && data.hasExtra("join_code")) {
            // Keep the returned join code for the next Google login.
            mJoinCode = data.getStringExtra("join_code");
        } else if (requestCode == Constants.REQUEST_CODE_JOIN_CLASS_RESULT && Session.getInstance().hasValidSession()) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("mState", mState.ordinal());
        // Saved alongside the state so a join code kept before recreation is still used by the
        // next Google login.
        savedInstanceState.putString("mJoinCode", mJoinCode);
    }

    // button taps
    public void didTapSignIn(View sender) {
        // Email sign-in clears any join code held from an earlier result.
        mJoinCode = null;
        mState = State.SIGN_IN_SEESAW;

        Intent i = new Intent(this, AccountSignInActivity.class);
        i.putExtra("ROLE", "student");
        startActivityForResult(i, Constants.REQUEST_CODE_SIGN_IN_ACTIVITY_RESULT);
    }

    public void onGoogleLoginManagerDidLogin(final AccountLoginResponse loginResponse) {
        if (this.mJoinCode != null) {
            final MaterialDialog loadingSpinner = DialogUtils.showLoadingDialog(this, "Processing...", null);

            // The class is joined with the token from the login response, before any session
            // exists.
            NetworkAdaptor.joinClassByJoinCode(mJoinCode, loginResponse.userToken, new NetworkAdaptor.APICallback<JoinedClassResponse>() {
                @Override
                public void success(JoinedClassResponse response) {
                    loadingSpinner.dismiss();
                    Person person = loginResponse.person;
                    if (person.attendClassList == null) {
                        // A missing class list is created so the joined class can be added before
                        // the session is stored.
                        person.attendClassList = new APIObjectList<>();
                    }

                    loginResponse.person.attendClassList.addObject(response.classObject);
                    // Logging in after the join means the session starts with the new class
                    // already in the student's list.
                    Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.STUDENT);
                    StudentLoginGoogleOrEmailActivity.this.finish();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingSpinner.dismiss();
                    DialogUtils.showApiError(StudentLoginGoogleOrEmailActivity.this, error);
                }
            });
        } else {
            APIObjectList<MCClass> attendClassList = loginResponse.person.attendClassList;
            // A student with no classes, null list or empty, is sent to enter a class code instead
            // of being logged in.
            if (attendClassList == null || attendClassList.isEmpty()) {
                LoginUtils.startJoinClassCodeActivity(this, loginResponse);
            } else {
                Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.STUDENT);
                StudentLoginGoogleOrEmailActivity.this.finish();
            }
        }
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections requiredProtections, GoogleSignInAccount googleAccount) {}

    public void didTapNewStudentAccount(View sender) {
        Intent i = new Intent(this, CreateStudentAccountActivity.class);
        startActivity(i);
    }

    public void didTapSignInWithGoogle(View sender) {
        mJoinCode = null;
        mState = State.SIGN_IN_SEESAW;
        // Clears the join code first, so only a code returned after this tap is used when the
        // login arrives.
        mGoogleLoginManager.signInWithGoogle();
    }

    public void didTapSignInWithClever(View sender) {
        Intent i = new Intent(this, CleverLoginActivity.class);
        // Tells the Clever activity to sign in as a student session.
        i.putExtra("REQUEST_KEY_SESSION_TYPE", Session.SessionType.STUDENT);
        startActivity(i);
    }
}
