/*
 * Student sign-in screen that, after a login response, either logs the student straight in, sends
 * them to the join-class-code screen, or joins a class from a join code given by the launching
 * intent and then logs in. The join code read in onCreate picks the path inside
 * handleLoginResponse. The join itself runs in StudentSignInPresenter, whose joinClassDidSucceed
 * and joinClassDidFail callbacks finish the login. mLoginResponse is stored first in
 * handleLoginResponse and later read by those callbacks and by onActivityResult.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.common.base.Function;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class StudentSignInActivity extends BaseSignInActivity implements StudentSignInPresenter.StudentSignInPresenterCallback {

    /**
     * Intent extra holding an email to show in the email field; it is read in onResume.
     */
    public static final String REQUEST_KEY_PRE_FILLED_EMAIL = "REQUEST_KEY_PRE_FILLED_EMAIL";
    /**
     * Intent extra holding a class join code; it is read once in onCreate.
     */
    public static final String REQUEST_KEY_PRE_JOIN_CODE = "REQUEST_KEY_PRE_JOIN_CODE";

    // Presenter
    private StudentSignInPresenter mPresenter;

    /**
     * Most recent login response, null until handleLoginResponse runs; the presenter callbacks
     * take the user token and person from it.
     */
    private AccountLoginResponse mLoginResponse;

    /**
     * Null when the launching intent gave no join code, which selects the no-code branch in
     * handleLoginResponse.
     */
    private String mJoinCode;

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJoinCode = getIntent().getStringExtra(REQUEST_KEY_PRE_JOIN_CODE);

        this.mPresenter = new StudentSignInPresenter(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Once a valid session exists after the returned activity, go to the home screen.
        if (Session.getInstance().hasValidSession()) {
            // mLoginResponse is set by handleLoginResponse, but is null if this activity was
            // recreated while the other activity was open. The flag is true only when the student
            // has no attended class list.
            LoginUtils.startHomeActivity(this, mLoginResponse != null && mLoginResponse.person.attendClassList == null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get pre-filled email from intent
        if (getIntent().getStringExtra(REQUEST_KEY_PRE_FILLED_EMAIL) != null) {
            this.mEmailEditText.setText(getIntent().getStringExtra(REQUEST_KEY_PRE_FILLED_EMAIL));
        }

    }

    //endregion

    //region Login

    @Override
    protected void handleLoginResponse(final AccountLoginResponse loginResponse) {
        // Stored before any branch so the join-class callbacks can read the token and person
        // later.
        mLoginResponse = loginResponse;

        Person self = loginResponse.person;
        String userToken = loginResponse.userToken;

        // No join code: a student who already attends a class is logged in with no class id, while
        // one with no class is sent to the join-class-code screen with the full response.
        if (mJoinCode == null) {
            if (loginResponse.userAttendsClass()) {
                completeLogin(self, userToken, null);
            } else {
                LoginUtils.startJoinClassCodeActivity(this, mLoginResponse);
            }

        } else {
            // The dialog stays up during the network join; both presenter callbacks call
            // dismissLoadingDialog before doing anything else.
            showProcessingDialog();

            mPresenter.joinClass(self, userToken, mJoinCode);
        }
    }

    @Override
    public void onGoogleLoginManagerDidLogin(AccountLoginResponse response) {
        // Google logins take the same path as email logins, so join-code handling applies to both.
        handleLoginResponse(response);
    }

    /**
     * The body is empty, so a Google login that needs terms acceptance goes no further on this
     * screen.
     */
    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections protections, GoogleSignInAccount account) {

    }

    /**
     * A null classObject logs in with no class id, as in the no-code path and the already-a-member
     * case; otherwise the joined class's id goes into the session. Either way the home screen
     * opens with its flag false.
     */
    private void completeLogin(final Person student, final String userToken, final MCClass classObject) {

        if (classObject == null) {
            Session.getInstance().login(student, userToken, Session.SessionType.STUDENT);

        } else {
            Session.getInstance().login(student, userToken, Session.SessionType.STUDENT, classObject.id());
        }

        LoginUtils.startHomeActivity(this, false);
    }

    //endregion

    // region UI

    @Override
    protected View.OnClickListener getCreateAccountOnClickListener() {
        // No create-account action is supplied for students.
        return null;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_student_sign_in);
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    //endregion

    //region Accessors

    @Override
    protected Session.SessionType getTargetSessionType() {
        return Session.SessionType.STUDENT;
    }

    @Override
    protected BaseSignInPresenter getPresenter() {
        return mPresenter;
    }

    //endregion

    //region StudentSignInPresenterCallback

    @Override
    public void joinClassDidSucceed(final Person student, MCClass classObject) {
        dismissLoadingDialog();

        // The token comes from mLoginResponse, which handleLoginResponse set before starting the
        // join.
        completeLogin(student, mLoginResponse.userToken, classObject);
    }

    @Override
    public void joinClassDidFail(final NetworkAdaptor.Error error) {
        dismissLoadingDialog();

        // After the error is shown, the function passed here logs the student in with no class, so
        // a failed join does not block sign-in.
        DialogUtils.showApiError(StudentSignInActivity.this, error, new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                completeLogin(mLoginResponse.person, mLoginResponse.userToken, null);
                return null;
            }
        });
    }

    //endregion
}
