/*
 * Runs the student email sign-up form for the join code passed in the intent, driving
 * CreateStudentAccountInfoPresenter step by step through its callback interface. Submitting the
 * form calls createAccount, which asks the presenter to create the account. Success, or an
 * "already exists" error, leads to a login with the same email and password. A successful login
 * then joins the class, and handleLogin stores the Session and opens the home screen. Google
 * sign-in skips the create and login steps and joins the class with the Google account's token.
 * One loading dialog stays up through the chain until a failure handler or handleLogin dismisses
 * it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.common.base.Function;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ErrorCodes;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CreateStudentAccountInfoActivity
        extends CreateAccountInfoBasicActivity
        implements GoogleLoginManager.GoogleLoginManagerListener, CreateStudentAccountInfoPresenter.CreateStudentAccountCallback {

    private GoogleLoginManager mGoogleLoginManager;
    /**
     * Intent extra that callers use to pass the join code; read once in onCreate.
     */
    public static final String REQUEST_KEY_JOIN_CODE = "REQUEST_KEY_JOIN_CODE";
    /**
     * May be null if the extra is absent; passed unchanged to every create and join request.
     */
    private String mJoinCode;
    private CreateStudentAccountInfoPresenter mCreateAccountPresenter;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_student_account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mJoinCode = intent.getStringExtra(REQUEST_KEY_JOIN_CODE);
        mGoogleLoginManager = new GoogleLoginManager(this, this, "student");
        // Utils wires the layout's Google sign-in button to this manager, which reports back
        // through onGoogleLoginManagerDidLogin.
        Utils.configureSignInWithGoogleButton(CreateStudentAccountInfoActivity.this, mGoogleLoginManager);

        if(Utils.isKindleFire()){
            // On devices flagged by the Utils check, the account-creation tip text is hidden.
            View view  = findViewById(R.id.account_create_tip_text_view);
            view.setVisibility(View.GONE);
        }
        // The presenter holds this activity as its callback; onDestroy notifies it before
        // super.onDestroy so it can let go of the activity.
        mCreateAccountPresenter = new CreateStudentAccountInfoPresenter(this);
        resetToolbarRightButtons();
    }

    @Override
    protected boolean requiresGDPRProtections() {
        // Unlike the teacher form, student sign-up sends no data protection choices.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_account_google_or_email;
    }

    @Override
    protected void onDestroy() {
        mCreateAccountPresenter.onDestroy();
        super.onDestroy();
    }

    /**
     * @param firstName first name of new student
     * @param lastName last name of new student
     * @param email email address
     * @param password password
     */
    @Override
    protected void createAccount(String firstName, String lastName, String email, String password) {
        // The dialog opened here is not dismissed on success; it lasts through login and join and
        // closes in a failure handler or handleLogin.
        showLoadingDialog(getString(R.string.processing_indicator_message), false);
        mCreateAccountPresenter.createStudentAccount(mJoinCode, firstName, lastName, email, password);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Every result is forwarded to the Google manager and its return value is ignored.
        mGoogleLoginManager.handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse loginResponse) {
        showLoadingDialog(getString(R.string.processing_indicator_message), false);
        // Google login already yields a person and token, so the flow goes straight to joining the
        // class.
        mCreateAccountPresenter.joinClass(mJoinCode, loginResponse.person, loginResponse.userToken);
    }


    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections gdprDataProtections, GoogleSignInAccount signInAccount) {

    }

    /**
     * joinedClass is null when the presenter treated the already-a-member error as success; the
     * Session login then gets no class id.
     */
    private void handleLogin(Person student, String userToken, MCClass joinedClass, boolean isNewAccount){
        dismissLoadingDialog();
        if (joinedClass == null){
            Session.getInstance().login(student, userToken, Session.SessionType.STUDENT);
        }
        else {
            Session.getInstance().login(student, userToken, Session.SessionType.STUDENT, joinedClass.id());
        }

        LoginUtils.startHomeActivity(this, isNewAccount);
    }

    @Override
    public void createAccountDidFail(final String email, final String password, NetworkAdaptor.Error error) {
        // An account with this email already exists, so a login with the typed password is tried;
        // the loading dialog stays up for it.
        if (error.isAPIError() && error.apiError.errorCode != null && error.apiError.errorCode == ErrorCodes.CREATE_ACCOUNT_ALREADY_EXISTS){
            mCreateAccountPresenter.loginStudent(email, password);
        }
        else {
            dismissLoadingDialog();
            DialogUtils.showApiError(CreateStudentAccountInfoActivity.this, error);
        }
    }

    @Override
    public void createAccountDidSucceed(final String email, final String password) {
        // Creating the account yields no usable person or token here, so a login follows to get
        // them before joining the class.
        mCreateAccountPresenter.loginStudent(email, password);
    }

    @Override
    public void joinClassDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(CreateStudentAccountInfoActivity.this, error);
    }

    @Override
    public void joinClassDidSucceed(Person student, String userToken, MCClass joinedClass, boolean isNewAccount) {
        dismissLoadingDialog();
        handleLogin(student, userToken, joinedClass, isNewAccount);
    }

    @Override
    public void loginDidFail(final String email, final NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        // Runs the error dialog's follow-up action; only an invalid-password error opens
        // StudentSignInActivity with the email and join code prefilled, as when the email already
        // belonged to an account with a different password.
        DialogUtils.showApiError(CreateStudentAccountInfoActivity.this, error, new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                if (error.isAPIError() && error.apiError.errorCode != null && error.apiError.errorCode == ErrorCodes.LOGIN_ACCOUNT_INVALID_PASSWORD) {
                    Intent intent = new Intent(CreateStudentAccountInfoActivity.this, StudentSignInActivity.class);
                    intent.putExtra("REQUEST_KEY_PRE_FILLED_EMAIL", email);
                    intent.putExtra("REQUEST_KEY_PRE_JOIN_CODE", mJoinCode);
                    startActivity(intent);
                }
                return null;
            }
        });
    }

    @Override
    public void loginDidSucceed(Person person, String userToken) {
        // The logged-in person and token go on to the join-class step with the same code.
        mCreateAccountPresenter.joinClass(mJoinCode, person, userToken);
    }

}
