/*
 * Asks the user for a class join code, checks it with the server and passes a valid code back to
 * the screen that opened it. didTapDone runs on the button tap or when the field loses focus: it
 * hides the keyboard, shows a non-cancellable loading dialog and sends validateJoinCode. On
 * success the code is returned under "join_code" with RESULT_OK and the screen finishes; on
 * failure an error dialog shows and the user can try again. The pending request is cancelled in
 * onStop.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Function;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateStudentAccountVerifyJoinCodeActivity extends ToolbarBaseActivity {

    private EditText mTempCodeEditText;
    /**
     * Holds the callback of the latest request; null until the first submit, replaced on each one,
     * and cancelled in onStop.
     */
    private NetworkAdaptor.APICallback mNetworkCallback = null;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_student_account_verify_join_code);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_student_account_verify_join_code);
        mTempCodeEditText = (EditText) findViewById(R.id.join_code_edit_text);
        // The keyboard's action key hides the keyboard.
        mTempCodeEditText.setOnEditorActionListener(new KeyboardUtils.AutoHideKeyboardEditorAction());
        mTempCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field also submits, so a code is checked even if the button is never
                // tapped.
                if (!hasFocus) {
                    didTapDone();
                }
            }
        });

        Button button = (Button) findViewById(R.id.join_code_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didTapDone();
            }
        });
        // The watcher enables the button only while the field has text; clearing it to "" disables
        // the button again.
        EditTextUtils.addEnableButtonTextWatcher(mTempCodeEditText, button, new Utils.ConditionalCallback() {
            @Override
            public boolean doesPass() {
                return !StringUtils.isEmpty(mTempCodeEditText.getText());
            }
        });
    }

    private void resignFirstResponder() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard by the field's window token, whether or not the field still has
        // focus.
        inputMethodManager.hideSoftInputFromWindow(mTempCodeEditText.getWindowToken(), 0);
    }

    private void didTapDone() {
        resignFirstResponder();

        // The dialog's cancel action targets mNetworkCallback, which is assigned below before the
        // request is sent.
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(
                this, getString(R.string.processing_indicator_message),
                new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        mNetworkCallback.cancel();
                        return null;
                    }
                });
        materialDialog.setCancellable(false);
        // Read once and captured, so the result carries exactly the text that was validated, as
        // typed with no trimming.
        final String joinCode = mTempCodeEditText.getText().toString();
        mNetworkCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateStudentAccountVerifyJoinCodeActivity.this, error);
            }

            @Override
            public void success(EmptyResponse object) {
                materialDialog.dismiss();
                Intent intent = new Intent();
                // "join_code" is the extra CreateStudentAccountActivity checks for before it reads
                // the code.
                intent.putExtra("join_code", joinCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        NetworkAdaptor.validateJoinCode(joinCode, mNetworkCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling when the screen stops keeps a late reply from dismissing the dialog or
        // finishing the activity.
        if (mNetworkCallback != null){
            mNetworkCallback.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after the back navigation super.onBackPressed performs.
        resignFirstResponder();
    }
}
