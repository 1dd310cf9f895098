/*
 * Runs the first screen of student sign-up, where the user picks the SIGN_UP_SEESAW or
 * SIGN_UP_GOOGLE path. Either tap records the path in mState, clears mJoinCode and opens
 * CreateStudentAccountVerifyJoinCodeActivity for a result. onActivityResult then reads the
 * verified code and acts on the recorded path: the email path opens
 * DeprecatedCreateStudentAccountInfoActivity with the code, and the Google path starts Google
 * sign-in. When Google login finishes, a held code is used to join that class before the Session
 * login and the welcome screen. Without a code, the student is logged in directly or sent on to
 * enter a class code.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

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
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateStudentAccountActivity extends ToolbarBaseActivity
        implements GoogleLoginManager.GoogleLoginManagerListener{

    /**
     * Created in onCreate with the "student" role; onActivityResult offers it each result first,
     * so Google sign-in replies never reach the join-code checks.
     */
    private GoogleLoginManager mGoogleLoginManager;
    private View mCreateAccountWithGoogleView;

    private enum State {
        UNKNOWN,
        SIGN_UP_SEESAW,
        SIGN_UP_GOOGLE
    }
    /**
     * Only the two tap handlers write this; while it stays UNKNOWN, a verified code is stored but
     * no next screen opens.
     */
    private State mState = State.UNKNOWN;
    /**
     * Cleared at each tap and filled from the verify screen's result; a non-null value makes the
     * Google login handler join that class first.
     */
    private String mJoinCode = null;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_student);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_student_account);
        mGoogleLoginManager = new GoogleLoginManager(this, this, "student");
        mCreateAccountWithGoogleView = findViewById(R.id.use_gplus_button);

        // Devices flagged by the Utils check never show the Google sign-up button, so only the
        // email path can be tapped there.
        if(Utils.isKindleFire()){
            mCreateAccountWithGoogleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the result belonged to Google sign-in and has been handled, so
        // nothing below should see it.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)){
            return;
        }
        if (requestCode == Constants.REQUEST_CODE_VERIFY_JOIN_CODE
                && resultCode == RESULT_OK){
            // A missing extra leaves mJoinCode null, as the tap left it, so no further screen
            // opens.
            if (data == null || !data.hasExtra("join_code")){
                return;
            }
            mJoinCode = data.getStringExtra("join_code");
            if (mState == State.SIGN_UP_SEESAW){
                Intent intent = new Intent(CreateStudentAccountActivity.this, DeprecatedCreateStudentAccountInfoActivity.class);
                intent.putExtra("join_code", mJoinCode);
                startActivity(intent);
            }
            else if (mState == State.SIGN_UP_GOOGLE){
                mGoogleLoginManager.signInWithGoogle();
            }
        }
        else if (requestCode == Constants.REQUEST_CODE_JOIN_CLASS_RESULT && Session.getInstance().hasValidSession()){
            finish();
        }
    }

    private void startHomeActivity(){
        Intent intent = new Intent(CreateStudentAccountActivity.this, WelcomeActivity.class);
        // The same intent is set as this activity's result and started, so a caller waiting for a
        // result also gets RESULT_OK with IS_NEW_ACCOUNT true.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("IS_NEW_ACCOUNT", true);
        setResult(RESULT_OK, intent);
        startActivity(intent);
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        // With a code, the class is joined with the fresh token before the Session login; on
        // failure no login happens and only the error dialog shows.
        if (mJoinCode != null){
            // join the class
            final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Processing...", null );
            NetworkAdaptor.joinClassByJoinCode(mJoinCode, loginResponse.userToken, new NetworkAdaptor.APICallback<JoinedClassResponse>() {
            @Override
            public void success(JoinedClassResponse object) {
                loadingDialog.dismiss();
                // A new account can come back with no class list, so one is created before the
                // joined class is appended.
                if (loginResponse.person.attendClassList == null) {
                    loginResponse.person.attendClassList = new APIObjectList<>();
                }
                loginResponse.person.attendClassList.addObject(object.classObject);
                Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.STUDENT);
                startHomeActivity();
                finish();
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(CreateStudentAccountActivity.this, error);
            }
            });
        }
        else {
            // An existing student with at least one class goes straight to Session login; a null
            // or empty list passes the whole login response to LoginUtils to ask for a class code.
            if (loginResponse.person.attendClassList != null && !loginResponse.person.attendClassList.isEmpty()) {
                Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.STUDENT);
                finish();
            } else {
                LoginUtils.startJoinClassCodeActivity(this, loginResponse);
            }
        }
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections gdprDataProtections, GoogleSignInAccount signInAccount) {
 
    }

    /**
     * Clears any earlier code so a stale one cannot be joined if this verification is abandoned.
     */
    public void didTapSignUpWithGoogle(View view){
        mState = State.SIGN_UP_GOOGLE;
        mJoinCode = null;
        Intent intent = new Intent(CreateStudentAccountActivity.this, CreateStudentAccountVerifyJoinCodeActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_VERIFY_JOIN_CODE);
    }

    /**
     * Same flow as the Google tap, but a verified code leads to the account-info form instead of
     * Google sign-in.
     */
    public void didTapSignUpWithSeesaw(View view){
        mJoinCode = null;
        mState = State.SIGN_UP_SEESAW;
        Intent intent = new Intent(CreateStudentAccountActivity.this, CreateStudentAccountVerifyJoinCodeActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_VERIFY_JOIN_CODE);    }
}
