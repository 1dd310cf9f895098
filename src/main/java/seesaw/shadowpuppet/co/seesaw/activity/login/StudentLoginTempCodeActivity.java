/*
 * Screen for typing a temporary class code and joining with NetworkAdaptor.joinClassByTempCode.
 * didTapDone is the single submit path; it is reached from the button and whenever the field loses
 * focus. It hides the keyboard, shows a non-cancellable loading dialog and keeps the request
 * callback in mNetworkCallback so a back press can cancel it. On success, a single-student class
 * opens the picker; any other class logs in, sets RESULT_OK and finishes. On failure, the error is
 * shown and the screen stays open for another try.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class StudentLoginTempCodeActivity extends ToolbarBaseActivity {

	/**
	 * The join request now running; it stays null until the first submit, which is why
	 * onBackPressed checks for null.
	 */
	private NetworkAdaptor.APICallback mNetworkCallback;
	private EditText mTempCodeEditText;

	@Override
	protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
		return ToolbarLeftButtonMode.BACK;
	}

	@Override
	protected String getToolbarCenterTitle() {
		return getString(R.string.title_activity_student_login_google_or_email_activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker's result is handled, and only a valid session finishes this screen. No
		// result is set here, so the caller sees a cancel code; the callers shown check the
		// session rather than the result code.
		if (requestCode == Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT) {
			if (Session.getInstance().hasValidSession()) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass handles back first, then the keyboard is hidden and any pending join is
		// cancelled.
		super.onBackPressed();
		resignFirstResponder();
		if (mNetworkCallback != null) {
			mNetworkCallback.cancel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_login_temp_code);
		setTitle(R.string.title_activity_student_login_temp_code);
		mTempCodeEditText = (EditText)findViewById(R.id.class_code_edit_text);
		mTempCodeEditText.setOnEditorActionListener(new KeyboardUtils.AutoHideKeyboardEditorAction());
		// Losing focus also submits, so with an empty field this shows the "Please enter" toast
		// rather than sending a request.
		mTempCodeEditText.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
			    didTapDone();
            }
		});

		Button tempCodeButton = (Button) findViewById(R.id.class_code_button);
		tempCodeButton.setOnClickListener((v)-> {
			didTapDone();
		});

		EditTextUtils.addEnableButtonTextWatcher(mTempCodeEditText, tempCodeButton, new Utils.ConditionalCallback() {
			@Override
			public boolean doesPass() {
				return !StringUtils.isEmpty(mTempCodeEditText.getText());
			}
		});
	}

	private void didTapDone() {
		if (StringUtils.isEmpty(mTempCodeEditText.getText())) {
			Toast.makeText(StudentLoginTempCodeActivity.this, "Please enter a temporary code.", Toast.LENGTH_SHORT).show();

		} else {
			resignFirstResponder();
			// The cancel action reads mNetworkCallback, which is assigned below before the request
			// is sent.
			final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", new Function<Void, Void>() {
				@Override
				public Void apply(Void input) {
					mNetworkCallback.cancel();
					return null;
				}
			});
			// Not cancellable, so the dialog closes only when the success or failure callback
			// dismisses it.
			materialDialog.setCancellable(false);

			mNetworkCallback = new NetworkAdaptor.APICallback<JoinClassResponse>() {
				@Override
				public void failure(NetworkAdaptor.Error error) {
					// The field keeps its text after a failure, so the user can correct it and
					// submit again.
					materialDialog.dismiss();
					DialogUtils.showApiError(StudentLoginTempCodeActivity.this, error);
				}
				@Override
				public void success(JoinClassResponse joinClassResponse) {
					materialDialog.dismiss();
					if (joinClassResponse.classObject.getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT) {
						Intent intent = new Intent(StudentLoginTempCodeActivity.this, StudentLoginStudentPickerActivity.class);
						intent.putExtra(StudentLoginStudentPickerActivity.REQUEST_KEY_JOIN_CLASS_RESPONSE, joinClassResponse);
						startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT);
					} else {
						Session.getInstance().loginWithClassCodeResponse(joinClassResponse);
						// RESULT_OK is set before finish so it reaches the caller, though the
						// callers shown decide by session validity.
						setResult(RESULT_OK);
						Toast.makeText(StudentLoginTempCodeActivity.this, "Welcome to " + joinClassResponse.classObject.name, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			};

			NetworkAdaptor.joinClassByTempCode(mTempCodeEditText.getText().toString(), mNetworkCallback);
		}
	}

	/**
	 * Hides the soft keyboard using the code field's window token, with no flags.
	 */
	private void resignFirstResponder() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTempCodeEditText.getWindowToken(), 0);
	}
}
