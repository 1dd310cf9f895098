/*
 * Runs the teacher sign-up form: the base class calls createAccount with the fields, which sends
 * createTeacher along with the base class's data protection choices, since requiresGDPRProtections
 * returns true. A successful reply logs an account-created event, shows a toast and opens the
 * teacher tutorial with the returned person, token and feature flags. A failed reply clears those
 * choices and shows the API error. A pending request is cancelled in onDestroy.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.CreateTeacherResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateTeacherAccountInfoActivity extends CreateAccountInfoBasicActivity {

    private NetworkAdaptor.APICallback mCreateAccountCallback;

    @Override
    protected void createAccount(String firstName, String lastName, String email, String password) {
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        // The loading dialog cannot be cancelled, so it closes only when the request succeeds or
        // fails.
        materialDialog.setCancellable(false);

        mCreateAccountCallback = new NetworkAdaptor.APICallback<CreateTeacherResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Any failure discards the data protection choices that were sent with this
                // request before the error dialog shows.
                mDataProtectionRequirements = null;
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateTeacherAccountInfoActivity.this, error);
            }
        @Override
            public void success(CreateTeacherResponse returnObject) {
                FirebaseUtils.logTeacherAccountCreatedEvent(CreateTeacherAccountInfoActivity.this);
                materialDialog.dismiss();
                Toast.makeText(CreateTeacherAccountInfoActivity.this, R.string.toast_account_created, Toast.LENGTH_SHORT).show();
                LoginUtils.startTeacherTutorialActivity(CreateTeacherAccountInfoActivity.this, returnObject.person, returnObject.userToken, returnObject.featureFlags);
            }

        };
        NetworkAdaptor.createTeacher(email, password, firstName, lastName, mDataProtectionRequirements, mCreateAccountCallback);

    }

    @Override
    public void onDestroy(){
        // A pending request is cancelled and released before super.onDestroy, so no reply handler
        // runs for a destroyed screen.
        if (mCreateAccountCallback != null){
            mCreateAccountCallback.cancel();
            mCreateAccountCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean requiresGDPRProtections() {
        return true;
    }
}
