/*
 * Entry screen of the login flow: it routes taps to sign-in, account-creation and app-store
 * screens, and sends any valid session on to the family or class home screen. The student and
 * teacher buttons first make sure feature flags are loaded, fetching them behind a blocking
 * loading dialog if needed, because a boolean flag picks which sign-in activity opens. Google
 * sign-in is handed to GoogleLoginManager, which calls back into this activity. A parent with no
 * linked children is offered an add-child scan, and the login response waits in mLoginResponse,
 * saved across recreation, until the scanner returns a child. mFeatureFlagsCallback is shared
 * between the button-triggered request and the background request started in onResume.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Map;
import java.util.Random;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.GoogleLoginManager;
import seesaw.shadowpuppet.co.seesaw.utils.RootUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * 登录页面
 */
public class WelcomeActivity extends BaseActivity implements GoogleLoginManager.GoogleLoginManagerListener {

    /**
     * Created in onCreate with role "parent"; onActivityResult offers every result to it before
     * handling anything else.
     */
    private GoogleLoginManager mGoogleLoginManager;
    private View mSignInWithGoogleView;
    private ImageView mLogoTitleImageView;
    /**
     * Holds the Google account between the TOS-required callback and the privacy screen's result,
     * so sign-in can resume with the same account.
     */
    private GoogleSignInAccount mGoogleAccount;
    /**
     * Login response of a parent with no children, kept while the add-child scanner runs. It is
     * saved and restored under LOGIN_RESPONSE_KEY, then cleared once the added child is attached
     * and the session logs in.
     */
    private AccountLoginResponse mLoginResponse;

    /**
     * The pending feature flag request, or null. While non-null, onResume starts no second
     * background fetch; failure callbacks and onDestroy set it back to null.
     */
    private NetworkAdaptor.APICallback<Map<String, Object>> mFeatureFlagsCallback;

    /**
     * Set only in the classroom app; when null, the emoji animation is neither started nor
     * stopped.
     */
    private Button mStudentButton;

    //声明随机数
    private final Random mRandom = new Random();
    private Runnable mTextChangeRunnable;
    /**
     * Set by stop before queued posts are removed, so a run already taken off the queue returns
     * without posting itself again.
     */
    private volatile boolean mTextChangeRunnableStopped;

    // ========================================
    // UI action handlers

    /**
     * 创建家长账号
     */
    public void didTapCreateParentAccount(View v) {
        // Add-child mode is false here, unlike the launch from the Google login dialog, which sets
        // it true and also passes the user token.
        Intent intent = new Intent(this, CreateParentAccountBarcodeScannerActivity.class);
        CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
        wrapper.mIsInAddChildMode = false;
        intent.putExtra("CreateParentAccountWrapperKey", wrapper);
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_ACCOUNT_RESULT);
    }

    /**
     * 家庭版download
     */
    public void didTapGetParentApp(View v) {
        // Opens the store listing for this package id through the market: URI scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=seesaw.shadowpuppet.co.seesaw"));
         startActivity(intent);
    }

    /**
     * 家长登录
     */
    public void didTapParentSignIn(View v) {
        Intent intent = new Intent(this, AccountSignInActivity.class);
        // The result code is not handled in onActivityResult; after a successful sign-in, the
        // session check in onResume opens the home screen.
        intent.putExtra("ROLE", "parent");
        startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
    }

    /**
     * google登陆
     */
    public void didTapSignInWithGoogle(View v) {
        // The outcome returns through onActivityResult to the manager, which then calls
        // onGoogleLoginManagerDidLogin or onGoogleLoginManagerRequiresTOSAcceptance.
        mGoogleLoginManager.signInWithGoogle();
    }

    /**
     * 长按标题显示版本和设备信息
     */
    private void didLongTapSeesawScript(View v) {
        DialogUtils.showVersionDeviceDialog(this);
    }

    //========================================
    // Activity result overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the manager reports it consumed the result, nothing else runs.
        if (mGoogleLoginManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // Results other than RESULT_OK, such as a cancel, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES) {
                // The privacy screen returns the user's consent values as a string, passed with
                // the stored mGoogleAccount to finish Google sign-in.
                String userConsentValues = (String) data.getSerializableExtra("RESULT_KEY_DATA_PROTECTION_REQUIREMENTS");
                mGoogleLoginManager.continueSignIn(mGoogleAccount, userConsentValues);
            } else if (data != null && requestCode == Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT) {
                // We got this result from the add-child flow started from the Google login dialog.
                // Add the new child to the saved login response and log in with it.
                if (data.hasExtra("ADDED_CHILD")) {
                    Person newChild = (Person) data.getSerializableExtra("ADDED_CHILD");
                    // A parent who had no children may have a null list, so it is created before
                    // the child is added.
                    if (mLoginResponse.person.childrenList == null) {
                        mLoginResponse.person.childrenList = new APIObjectList<>();
                    }
                    mLoginResponse.person.childrenList.addObject(newChild);
                    // Logs in as PARENT with the amended person, then drops the saved response so
                    // a later recreation does not restore it again.
                    Session.getInstance().login(mLoginResponse.person, mLoginResponse.userToken, Session.SessionType.PARENT);
                    mLoginResponse = null;
                    showHomeActivityIfHasLogin();
                }
            }
        }
    }
//========================================
    // Activity lifecycle overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session.getInstance().checkSessionDebugLastCreativeToolsStateKey();

        setContentView(R.layout.activity_welcome);

        // Assign a random user ID to the Feature Flag Manager
        FeatureFlagManager.getInstance().assignUserRandomId();

        mGoogleLoginManager = new GoogleLoginManager(this, this, "parent");
        if (savedInstanceState != null) {
            // Restores a response saved while the add-child scanner was open, so the scanner's
            // result still has a person to attach the child to.
            mLoginResponse = (AccountLoginResponse) savedInstanceState.getSerializable(LOGIN_RESPONSE_KEY);
        }

        // The student and teacher buttons are wired only in the classroom app; otherwise
        // mStudentButton stays null.
        if (AppConfig.getInstance().isClassroomApp()) {
            //=====================
            // 学生登录按钮

            // 学生登录按钮切换文字
            mStudentButton = findViewById(R.id.student_button);
            mStudentButton.setOnClickListener(v -> handleStudentSignInButtonClicked());


            // 老师登录按钮
            View teacherButton = findViewById(R.id.teacher_button);
            teacherButton.setOnClickListener(v -> handleTeacherSignInButtonClicked());
        }
        mSignInWithGoogleView = findViewById(R.id.sign_in_with_gplus_button);
        // INVISIBLE hides the Google button on Kindle Fire devices but keeps its layout space; the
        // null check covers layouts without this view.
        if (mSignInWithGoogleView != null && Utils.isKindleFire()) {
                mSignInWithGoogleView.setVisibility(View.INVISIBLE);
        }
        mLogoTitleImageView = (ImageView) findViewById(R.id.seesaw_title_logo);
        // Returning true consumes the long press, so no click is delivered after it.
        mLogoTitleImageView.setOnLongClickListener(v -> {
            didLongTapSeesawScript(v);
            return true;
        });
        TextView tosPrivacyTextView = (TextView)findViewById(R.id.tos_privacy_text_view);
        // LinkMovementMethod makes the links in the terms and privacy text respond to taps.
        tosPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 学生登录按钮点击：没有功能标志时先请求功能标志
     */
    private void handleStudentSignInButtonClicked() {
        if (FeatureFlagManager.getInstance().hasFeatureFlags()) {
            handleContinueStudentSignIn();
        } else {
            // The continuation runs only if the fetch succeeds; on failure an error is shown and
            // the user stays on this screen.
            sendFeatureFlagsSignInButtonRequest(() -> handleContinueStudentSignIn());
        }
    }

    /**
     * Teacher sign-in follows the same rule as the student button: flags must be loaded before the
     * destination is chosen.
     */
    private void handleTeacherSignInButtonClicked() {
        if (FeatureFlagManager.getInstance().hasFeatureFlags()) {
            handleContinueTeacherSignIn();
        } else {
            sendFeatureFlagsSignInButtonRequest(() -> handleContinueTeacherSignIn());
        }
    }

    /**
     * Cancels any earlier request, including the silent one from onResume, so only this callback
     * updates the flags. The non-cancellable dialog blocks further taps until the request ends.
     */
    private void sendFeatureFlagsSignInButtonRequest(Runnable successRunnable) {
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
        }

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        loadingDialog.setCancellable(false);

        mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> data) {
                // The dialog is dismissed before the continuation runs, so it is gone when the
                // next activity starts.
                loadingDialog.dismiss();

                // perform the specified Runnable action if the network request succeeds
                featureFlagManager.updateFeatureFlags(data);
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(WelcomeActivity.this, error);
                loadingDialog.dismiss();
                // Clearing the field lets another tap or the next onResume start a fresh request.
                mFeatureFlagsCallback = null;
            }
        };
        NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
    }

    private void handleContinueStudentSignIn() {
        // launch QRCode student sign in!
        Intent intent;
        // Flag true opens the combined QR-or-text-code screen, false the QR-only screen. Flags are
        // loaded by this point because both callers check or fetch them first.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("bts-student-login-flow-v-2")) {
            // A/B test for student sign in flow text code sign in
            intent = new Intent(this, StudentLoginQROrTextCodeActivity.class);
        } else {
            intent = new Intent(this, StudentLoginQRCodeActivity.class);
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
    }
    private void handleContinueTeacherSignIn() {
        Intent intent;

        // The same flag key as the student flow chooses between TeacherSignInActivity and
        // TeacherLoginOptionsActivity.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("bts-student-login-flow-v-2")) {
            // A/B test for student sign in flow text code sign in
            intent = new Intent(this, TeacherSignInActivity.class);
        } else {
            intent = new Intent(this, TeacherLoginOptionsActivity.class);
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
    }

    /**
     * 检查登录状态，没有功能标志时在后台请求功能标志
     */
    @Override
    public void onResume() {
        super.onResume();

        // The animation restarts on every resume and is stopped in onStop.
        if (mStudentButton != null) {
            startStudentButtonEmojiTextRunnable();
        }

        // On a rooted device, the home screen opens only after the warning's button is tapped;
        // otherwise it opens at once if a valid session exists.
        if (RootUtils.isDeviceRooted()) {
            // Allow the user to continue past this dialog
            DialogUtils.showAlert(
                    this,
                    getString(R.string.warning_dialog_title),
                    getString(R.string.jailbroken_device_dialog_message),
                    view -> showHomeActivityIfHasLogin());
        } else {
            showHomeActivityIfHasLogin();
        }

/**
 * 只有在还没有功能标志且没有正在进行的请求时才发出请求
 */
            FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
            if (!featureFlagManager.hasFeatureFlags() && mFeatureFlagsCallback == null) {
                // Silent background fetch with no dialog. Success updates the flags and leaves the
                // field set, so later resumes skip fetching.
                mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
                    @Override
                    public void success(Map<String, Object> data) {
                        featureFlagManager.updateFeatureFlags(data);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // Clearing on failure lets the next onResume retry.
                        mFeatureFlagsCallback = null;
                    }
                };

                NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A response exists only while an add-child flow is pending, so the state is saved only
        // then.
        if (mLoginResponse != null) {
            outState.putSerializable(LOGIN_RESPONSE_KEY, mLoginResponse);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mStudentButton != null) {
            // Pairs with the start in onResume, so no posts keep running while the activity is not
            // visible.
            stopStudentButtonEmojiTextRunnable();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending flag request and clears the field before the activity is torn down.
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
            mFeatureFlagsCallback = null;
        }

        super.onDestroy();
    }

    private static final String IS_NEW_ACCOUNT_KEY = "IS_NEW_ACCOUNT";
    /**
     * Bundle key shared by onSaveInstanceState and onCreate.
     */
    private static final String LOGIN_RESPONSE_KEY = "mLoginResponse";

    /**
     * 检查是否有登录信息，有则跳过登录
     */
    private void showHomeActivityIfHasLogin() {
        if (Session.getInstance().hasValidSession()) {
            Intent intent = getIntent();
            // Yields the extra's value when it is present and false when it is absent.
            boolean isNewAccount = intent.hasExtra(IS_NEW_ACCOUNT_KEY) ? intent.getBooleanExtra(IS_NEW_ACCOUNT_KEY, false) : false;
            // Passing false for didSignInWithGoogle means the transition animation is skipped;
            // every caller in this class passes false.
            showItemsActivity(isNewAccount, false);
        }
    }

    private void showItemsActivity(boolean isNewAccount, boolean didSignInWithGoogle) {
        // A parent session goes to FamilyMainActivity; any other valid session goes to
        // ClassMainActivity.
        Class mainActivityClass = Session.getInstance().isParentSession() ?
                FamilyMainActivity.class :
                ClassMainActivity.class;
        Intent intent = new Intent(this, mainActivityClass);
        intent.putExtra(IS_NEW_ACCOUNT_KEY, isNewAccount);
        // Forwards IS_NEW_CLASS from the intent that started this activity, defaulting to false.
        intent.putExtra("IS_NEW_CLASS", getIntent().getBooleanExtra("IS_NEW_CLASS", false));
        // CLEAR_TOP finishes any activities above the target if it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        if (!didSignInWithGoogle) {
            // Skip the transition animation unless the user signed in with Google
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs on the main thread through View.postDelayed: the first update comes after 10 ms, then
     * every 500 ms until stopped.
     */
    private void startStudentButtonEmojiTextRunnable() {
        // Stop the runnable in case it was running before
        stopStudentButtonEmojiTextRunnable();

        // Create the runnable
        mTextChangeRunnableStopped = false;
        mTextChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mTextChangeRunnableStopped) {
                    return;
                }

                // Get 2 random emojis and set the button text
                int studentNum1 = mRandom.nextInt(StringUtils.Emoji.ANIMAL_EMOJIS.length);
                // The two indexes are drawn independently from 0 to length-1, so both can pick the
                // same emoji; with 10 emojis, each index is 0 to 9.
                int studentNum2 = mRandom.nextInt(StringUtils.Emoji.ANIMAL_EMOJIS.length);
                String buttonText = getString(
                        R.string.activity_welcome_new_student_button,
                        StringUtils.Emoji.ANIMAL_EMOJIS[studentNum1],
                        StringUtils.Emoji.ANIMAL_EMOJIS[studentNum2]);
                // The format string takes the two emojis as its arguments.
                mStudentButton.setText(buttonText);

                // Re-run the runnable
                mStudentButton.postDelayed(this, 500L);
            }
        };

        // Run the runnable
        mStudentButton.postDelayed(mTextChangeRunnable, 10L);
    }

    private void stopStudentButtonEmojiTextRunnable() {
        // The flag is set first, then the queued post is removed and the field nulled, so calling
        // stop again does nothing more.
        mTextChangeRunnableStopped = true;
        if (mTextChangeRunnable != null) {
            mStudentButton.removeCallbacks(mTextChangeRunnable);
            mTextChangeRunnable = null;
        }
    }

    // ========================================
    // Google Login manager delegate

    @Override
    public void onGoogleLoginManagerDidLogin(final AccountLoginResponse loginResponse) {
        // check if they are connected to any children
        // if they aren't show a pop-up saying what they can do there
        Person loginPerson = loginResponse.person;
        // A null or empty children list shows the dialog and logs a parent-account-created event;
        // with at least one child, the parent is logged in at once.
        if (loginPerson.childrenList == null || loginPerson.childrenList.isEmpty()) {
            FirebaseUtils.logParentAccountCreatedEvent(this);
            final MaterialDialog materialDialog = (new MaterialDialog(this));
            materialDialog.setTitle("No Connected Children");
            materialDialog.setMessage("You are not connected to any children. If you have already requested access, you will be notified when your child's teacher approves your request. If you'd like to connect to a new child, tap \"Add Child\".");
            materialDialog.setNegativeButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    materialDialog.dismiss();
                }
            });
            materialDialog.setPositiveButton("Add Child", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    materialDialog.dismiss();
                    // the user wants to add a new child
                    // we're going to launch the invite scanner
                    // and keep this account response for later
                    mLoginResponse = loginResponse;
                    Intent intent = new Intent(WelcomeActivity.this, CreateParentAccountBarcodeScannerActivity.class);
                    CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
                    wrapper.mIsInAddChildMode = true;
                    // The scanner runs in add-child mode with the new account's token instead of
                    // creating an account.
                    wrapper.mAuthToken = loginResponse.userToken;
                    intent.putExtra("CreateParentAccountWrapperKey", wrapper);
                    startActivityForResult(intent, Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT);
                }
            });
            materialDialog.show();
        } else {
            // there is at least one child that we are connected to
            Session.getInstance().login(loginResponse.person, loginResponse.userToken, Session.SessionType.PARENT);
            showHomeActivityIfHasLogin();
        }
    }

    @Override
    public void onGoogleLoginManagerRequiresTOSAcceptance(GDPRDataProtections protections, GoogleSignInAccount account) {
        // Stored so continueSignIn can use it after the privacy screen returns RESULT_OK.
        mGoogleAccount = account;
        startActivityForResult(PrivacyPromisesDialogActivity.getIntentWithProtections(this, protections, false), Constants.REQUEST_CODE_ACCEPT_PRIVACY_PROMISES);
    }
}
