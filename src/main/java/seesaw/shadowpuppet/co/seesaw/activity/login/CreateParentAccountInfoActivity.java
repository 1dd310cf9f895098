/*
 * Finishes parent signup. The base class gathers name, email and password and calls createAccount,
 * which sends them with the class, child and QR code from the wrapper. When the teacher must
 * approve, a notice is shown before moving on; otherwise the same credentials log in as a parent
 * and the session is stored. Both paths end in startHomeActivity, and one loading dialog spans
 * both requests.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateParentResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateParentAccountInfoActivity extends CreateAccountInfoBasicActivity {

    private CreateParentAccountWrapper mWrapper;
    private NetworkAdaptor.APICallback<CreateParentResponse> mCreateAccountCallback;
    private NetworkAdaptor.APICallback<AccountLoginResponse> mLoginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWrapper = (CreateParentAccountWrapper)getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
    }

    @Override
    protected void createAccount(final String firstName, final String lastName, final String email, final String password) {
        // No cancel action and not cancellable: the dialog stays up until a success or failure
        // branch dismisses it.
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        materialDialog.setCancellable(false);

        mCreateAccountCallback = new NetworkAdaptor.APICallback<CreateParentResponse>() {
            @Override
            public void success(CreateParentResponse createParentResponse) {
                // Set before the branch, so the walkthrough flag is stored whether or not approval
                // is needed.
                AppConfig.getInstance().storeShouldShowNewFamilyUserWalkthrough(true);
                FirebaseUtils.logBasicEvent(CreateParentAccountInfoActivity.this, "parent_account_created");

                if(createParentResponse.needApproval) {
                    materialDialog.dismiss();
                    MaterialDialog d = new MaterialDialog(CreateParentAccountInfoActivity.this);
                    d.setTitle(getString(R.string.success));
                    d.setMessage(getString(R.string.dialog_message_teacher_approve_account));
                    d.setPositiveButton(getString(R.string.ok), view -> {
                        d.dismiss();
                        startHomeActivity();
                    });
                    d.show();
                } else {
                    // The still-open dialog is passed on so it covers the login request as well.
                    login(email,password, materialDialog);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Resets the base class's data-protection field after a failed attempt.
                mDataProtectionRequirements = null;
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateParentAccountInfoActivity.this, error);
            }
        };
        // mSelectedChild must be set by this point, either from the scanned student or from the
        // chooser.
        NetworkAdaptor.createParent(email, password, firstName, lastName, mWrapper.mcClass.classId, mWrapper.mSelectedChild.personId, mWrapper.mQRCode, mDataProtectionRequirements, mCreateAccountCallback);
    }

    private void login(String email, String password, final MaterialDialog materialDialog) {
        mLoginCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateParentAccountInfoActivity.this, error);
            }

            @Override
            public void success(AccountLoginResponse myApiResponse) {
                // The session is stored before the welcome screen starts, so that screen starts
                // with the new parent already logged in.
                Session.getInstance().login(myApiResponse.person, myApiResponse.userToken, Session.SessionType.PARENT);
                materialDialog.dismiss();
                FirebaseUtils.logParentAccountCreatedEvent(CreateParentAccountInfoActivity.this);
                startHomeActivity();
            }
        };
        // Logs in with the credentials just registered, as account type "parent".
        NetworkAdaptor.logIn(email, password, "parent", mLoginCallback);
    }

    @Override
    public void onDestroy() {
        if (mCreateAccountCallback != null) {
            mCreateAccountCallback.cancel();
        }
        if (mLoginCallback != null) {
            mLoginCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected boolean requiresGDPRProtections() {
        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any screens above an existing WelcomeActivity instance in
     * the task. The IS_NEW_ACCOUNT extra marks the arrival as a fresh signup.
     */
    private void startHomeActivity() {
        Intent intent = new Intent(CreateParentAccountInfoActivity.this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_NEW_ACCOUNT", true);
        setResult(Activity.RESULT_OK, intent);
        startActivity(intent);
    }
}
