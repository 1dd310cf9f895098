/*
 * Asks for the current password and a new password typed twice, validates them, then submits the
 * change with NetworkAdaptor.updatePassword. The constructor builds the three password fields and
 * then wires the buttons. The positive button runs isNewPasswordValid and calls changePassword
 * only if it passes. On success, the token returned by the server replaces the session token and a
 * success message appears. On failure, an API error dialog is shown.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ChangePasswordDialog extends MaterialDialog {
    private Context mContext;

    private EditText mCurrentPasswordEditText;
    private EditText mNewPwdEditText;
    private EditText mConfirmNewPwdEditText;


    public ChangePasswordDialog(Context context) {
        super(context);
        mContext = context;

        setTitle(R.string.dialog_change_password_title);
        buildLayout();
        setupButtons();
    }
    
    private void buildLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        //Add text box for user's current password
        mCurrentPasswordEditText = new EditText(mContext);
        mCurrentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mCurrentPasswordEditText.setHint(R.string.dialog_change_password_hint_current);
        layout.addView(mCurrentPasswordEditText);

        //Add text box to enter new password
        mNewPwdEditText = new EditText(mContext);
        mNewPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewPwdEditText.setHint(R.string.dialog_change_password_hint_new);
        layout.addView(mNewPwdEditText);

        //add text box to confirm new password
        mConfirmNewPwdEditText = new EditText(mContext);
        mConfirmNewPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mConfirmNewPwdEditText.setHint(R.string.dialog_change_password_hint_confirm);
        layout.addView(mConfirmNewPwdEditText);

        setContentView(layout);
    }

    /**
     * A short toast stands in for a progress dialog; the request runs asynchronously while the
     * dialog closes at once, so both result dialogs open on mContext.
     */
    private void changePassword(String currentPassword, String newPassword) {
        Toast.makeText(mContext, R.string.dialog_change_password_updating, Toast.LENGTH_SHORT)
                .show();

        // The current password is sent with the new one so the server can verify it.
        NetworkAdaptor.updatePassword(
                currentPassword,
                newPassword,
                new NetworkAdaptor.APICallback<AccountLoginResponse>() {
                    @Override
                    public void success(AccountLoginResponse response) {
                        //Store new user token
                        Session.getInstance().updateUserToken(response.userToken);
                        DialogUtils.showSuccess(mContext, R.string.dialog_password_changed_msg);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        DialogUtils.showApiError(mContext, error);
                    }
                });

        this.dismiss();
    }

    /**
     * The checks run in order: current password present, new and confirmation match, new not
     * empty, then AccountUtils rules, and the first failure shows its toast. New "abc" with
     * confirmation "abd" stops at the mismatch; both empty pass the match check and stop at the
     * emptiness check.
     */
    private boolean isNewPasswordValid(String currentPassword, String newPassword, String confirmPassword) {
        if (StringUtils.isEmpty(currentPassword)) {
            Toast.makeText(
                    mContext,
                    R.string.dialog_change_password_error_curr_pwd,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(
                    mContext,
                    R.string.dialog_change_password_error_pwd_match,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(
                    mContext,
                    R.string.dialog_change_password_error_pwd_empty,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!AccountUtils.isPasswordValid(newPassword)) {
            // The message is derived from the rejected password, so the toast can name the rule it
            // broke.
            String msg = AccountUtils.invalidPasswordErrorMessage(newPassword, mContext);
            Toast.makeText(
                    mContext,
                    msg,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void setupButtons() {
        //Cancel button
        setNegativeButton(R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangePasswordDialog.this.dismiss();
                    }
                });

        //Change button
        setPositiveButton("Change",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentPassword = mCurrentPasswordEditText.getText().toString();
                        String newPassword = mNewPwdEditText.getText().toString();
                        String confirmPassword = mConfirmNewPwdEditText.getText().toString();

                        // A failed check leaves the dialog open with its fields intact.
                        if (isNewPasswordValid(currentPassword, newPassword, confirmPassword)) {
                            changePassword(currentPassword,
                                    newPassword);
                        }
                    }
                });
    }
}
