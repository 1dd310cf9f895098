package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinedClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Joins a class with a join code. Started after a student login that found no class, it carries
 * the login response under REQUEST_KEY_LOGIN_RESPONSE and logs the student in once the class is
 * joined. Started from the class drawer, it adds the class to the signed-in student. Either way
 * it finishes with RESULT_OK after a join, and the caller checks the session.
 */
public class JoinClassActivity extends ToolbarBaseActivity {

    public static final String REQUEST_KEY_LOGIN_RESPONSE = "REQUEST_KEY_LOGIN_RESPONSE";

    /**
     * Null when the student is already signed in.
     */
    private AccountLoginResponse mLoginResponse;
    private EditText mJoinCodeEditText;
    private NetworkAdaptor.APICallback<JoinedClassResponse> mJoinClassApiCallback;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_join_class);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_class);

        mLoginResponse = (AccountLoginResponse) getIntent().getSerializableExtra(REQUEST_KEY_LOGIN_RESPONSE);

        mJoinCodeEditText = (EditText) findViewById(R.id.join_code_edit_text);
        mJoinCodeEditText.setOnEditorActionListener(new KeyboardUtils.AutoHideKeyboardEditorAction());

        Button button = (Button) findViewById(R.id.join_code_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapJoin();
            }
        });
        // The button is enabled only while the field has text.
        EditTextUtils.addEnableButtonTextWatcher(mJoinCodeEditText, button, () -> !StringUtils.isEmpty(mJoinCodeEditText.getText()));
    }

    private void didTapJoin() {
        KeyboardUtils.hideKeyboard(this);

        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        final String joinCode = mJoinCodeEditText.getText().toString().trim();
        // A student who is not signed in yet joins with the token from the login response.
        final Person student = mLoginResponse != null ? mLoginResponse.person : Session.getInstance().getPerson();
        final String userToken = mLoginResponse != null ? mLoginResponse.userToken : null;

        mJoinClassApiCallback = new NetworkAdaptor.APICallback<JoinedClassResponse>() {
            @Override
            public void success(JoinedClassResponse response) {
                loadingDialog.dismiss();
                MCClass classObject = response.classObject;

                // A student with no classes yet may arrive with a null list.
                if (student.attendClassList == null) {
                    student.attendClassList = new APIObjectList<>();
                }
                student.attendClassList.addObject(classObject);

                if (mLoginResponse != null) {
                    Session.getInstance().login(student, userToken, Session.SessionType.STUDENT, classObject.id());
                } else {
                    // The drawer rebuilds its class list from the saved session.
                    Session.getInstance().synchronize();
                    AppConfig.getInstance().getEventBus().post(new ClassDrawerActivity.DrawerMenuShouldReloadEvent());
                }

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(JoinClassActivity.this, error);
            }
        };
        NetworkAdaptor.joinClassByJoinCode(joinCode, userToken, mJoinClassApiCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A late reply must not touch a destroyed screen.
        if (mJoinClassApiCallback != null) {
            mJoinClassApiCallback.cancel();
        }
    }
}
