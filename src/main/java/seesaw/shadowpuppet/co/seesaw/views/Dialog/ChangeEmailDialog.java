/*
 * Asks for a new email and the current password in a MaterialDialog and submits them with
 * NetworkAdaptor.updateEmail. The constructor builds both fields and then wires the buttons. The
 * positive button checks that neither field is empty before calling updateEmail. On success, the
 * session's person gets the new email and the caller's callback runs. A saving dialog covers the
 * request and is dismissed on either outcome.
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
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ChangeEmailDialog extends MaterialDialog {

    /**
     * Runs only after the server confirms the change, and after the session email has been
     * updated.
     */
    public interface ChangeEmailCallback {
        public void didChangeEmail();
    }

    private ChangeEmailCallback mChangeEmailCb;
    private Context mContext;
    private EditText mNewEmailEditText;
    private EditText mCurrentPasswordEditText;

    public ChangeEmailDialog(Context context, final ChangeEmailCallback callback) {
        super(context);

        mContext = context;
        mChangeEmailCb = callback;

        setTitle(R.string.activity_account_settings_change_email_title);
        buildLayout();

        setupButtons();
    }

    private void buildLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        //add text box to enter new email
        mNewEmailEditText = new EditText(mContext);
        // The email variation gives the user an email-style keyboard.
        mNewEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mNewEmailEditText.setHint(R.string.activity_account_settings_change_email_email_hint);
        layout.addView(mNewEmailEditText);

        //add text box to enter user's current password
        mCurrentPasswordEditText = new EditText(mContext);
        mCurrentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mCurrentPasswordEditText.setHint(R.string.activity_account_settings_change_email_password_hint);
        layout.addView(mCurrentPasswordEditText);

        setContentView(layout);
    }

    /**
     * Only emptiness is checked, not email format. The email is checked first, so with both fields
     * empty only the empty-email toast appears.
     */
    private boolean isInputValid(String newEmail, String currentPwd) {
        if (StringUtils.isEmpty(newEmail)) {
            Toast.makeText(
                    mContext,
                    R.string.activity_account_settings_change_email_err_empty_email,
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (StringUtils.isEmpty(currentPwd)) {
            Toast.makeText(
                    mContext,
                    R.string.activity_account_settings_change_email_err_empty_password,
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
                        ChangeEmailDialog.this.dismiss();
                    }
                });

        //Change button
        setPositiveButton(R.string.change,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newEmailText = mNewEmailEditText.getText().toString();
                        String currentPassword = mCurrentPasswordEditText.getText().toString();
                        // Invalid input leaves this dialog open so the user can correct it.
                        if (isInputValid(newEmailText, currentPassword)) {
                            updateEmail(newEmailText, currentPassword);
                        }

                    }
                });
    }

    private void updateEmail(final String newEmailText, String currentPassword) {
        // The saving dialog stays up until one of the two callbacks dismisses it.
        final MaterialDialog savingDialog = DialogUtils.showSavingDialog(mContext);

        // The arguments go password first, then email.
        NetworkAdaptor.updateEmail(currentPassword, newEmailText, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                savingDialog.dismiss();
                // Updating the cached session person lets screens that read it show the new
                // address without fetching it again.
                Session.getInstance().getPerson().email = newEmailText;
                mChangeEmailCb.didChangeEmail();
                DialogUtils.showSuccess(mContext, R.string.dialog_update_email_success);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                savingDialog.dismiss();
                DialogUtils.showApiError(mContext, error);
            }
        });

        // This dialog closes as soon as the request is sent, so the saving, success and error
        // dialogs are shown on mContext rather than on this dialog.
        dismiss();
    }

}
