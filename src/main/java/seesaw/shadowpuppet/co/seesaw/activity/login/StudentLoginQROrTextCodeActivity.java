/*
 * Student sign-in screen that accepts either a scanned QR code or a typed class code. Both inputs
 * go through joinClassWithCode, which calls joinClassByQRCode or joinClassByTempCode depending on
 * the input. The camera runs only while camera permission is granted; without it the scanner is
 * hidden and a button requests permission. Both paths share mIsProcessing and mJoinClassCallback,
 * so starting a new join cancels the previous one, and onPause cancels any pending request. A
 * response that carries a user token logs in directly. Otherwise, single-student classes open the
 * picker and other classes log in with the class response. One specific API error code sends the
 * user to account creation with the code.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ErrorCodes;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class StudentLoginQROrTextCodeActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

	private QRCodeReaderView mScannerView;
	/**
	 * Set by joinClassWithCode, and cleared when an error dialog is dismissed or in onResume. Only
	 * onQRCodeRead checks it, so a typed code can still be submitted while a request is pending.
	 */
	private boolean mIsProcessing;
	private Button mEnableCameraButton;
	/**
	 * The current join request; joinClassWithCode replaces it and onPause cancels it and sets it
	 * to null.
	 */
	private NetworkAdaptor.APICallback<JoinClassResponse> mJoinClassCallback;
	private EditText mTextCodeEditText;
	private Button mTextCodeButton;

	@Override
	protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
		return ToolbarLeftButtonMode.BACK;
	}

	@Override
	protected String getToolbarCenterTitle() {
		return getString(R.string.title_activity_student_login_qr_text_code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_CODE_SIGN_IN_RESULT || requestCode == Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT) {
			if (Session.getInstance().hasValidSession()) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_login_qr_text_code);
		mScannerView = (QRCodeReaderView) findViewById(R.id.bar_scanner_view);
		mScannerView.setOnQRCodeReadListener(this);
		// Returning false leaves the touch unconsumed, so the scanner view still receives it after
		// the keyboard is hidden.
		mScannerView.setOnTouchListener((v, event) -> {
			KeyboardUtils.hideKeyboard(StudentLoginQROrTextCodeActivity.this);
			return false;
		});
		mEnableCameraButton = (Button) findViewById(R.id.camera_permissions_button);
		mEnableCameraButton.setOnClickListener(v -> AppPermissionsUtils.requestCameraPermission(StudentLoginQROrTextCodeActivity.this, null));
		mTextCodeButton = (Button) findViewById(R.id.text_code_button);
		mTextCodeButton.setOnClickListener((View v) -> {
			attemptJoinClassWithTextCodeEditText();
		});

		mTextCodeEditText = (EditText) findViewById(R.id.text_code_edit_text);

		mTextCodeEditText.setImeActionLabel(getString(R.string.student_login_go_ime_text), EditorInfo.IME_ACTION_GO);
		// Returns true for every action id, so the field reports even non-GO editor actions as
		// handled.
		mTextCodeEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				attemptJoinClassWithTextCodeEditText();
			}
			return true;
		});

		// Enables the button only while the field is non-empty;
		// attemptJoinClassWithTextCodeEditText checks again because the IME GO action does not go
		// through the button.
		EditTextUtils.addEnableButtonTextWatcher(mTextCodeEditText, mTextCodeButton, new Utils.ConditionalCallback() {
			@Override
			public boolean doesPass() {
				Editable text = mTextCodeEditText.getText();
				return !StringUtils.isEmpty(text);
			}
		});



		/**
		 *
		 * Configure the correct button text based on the OS. Behind the scenes the button's onClick handler is the same.
		 */
		Button googleOrEmailSignInButton = (Button) findViewById(R.id.google_email_sign_in_button);

		if (Utils.isKindleFire()) {
			googleOrEmailSignInButton.setText(R.string.activity_student_sign_in_qr_email);
		} else {
			googleOrEmailSignInButton.setText(R.string.activity_student_sign_in_qr_email_google);
		}

		googleOrEmailSignInButton.setOnClickListener(view -> {
			handleOnEmailGoogleButtonClicked();
		});
	}


	public void cameraNotFound() {	}


	@Override
	public void onPause() {
		// The request is cancelled and the field nulled so no late response acts after the pause;
		// the camera is stopped before the superclass pause runs.
		if (mJoinClassCallback != null) {
			mJoinClassCallback.cancel();
			mJoinClassCallback = null;
		}
		mScannerView.stopCamera();
		super.onPause();
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		// Drops reads while a join is in flight; only the QR path is guarded this way.
		if (mIsProcessing) {
			return;
		}
		joinClassWithCode(text, true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only camera permission results are forwarded; other request codes reach just the
		// superclass.
		if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
			AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, null, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Permission is checked on every resume, so a grant made while the screen was away takes
		// effect on return. With permission the button is hidden and the scanner shown; without
		// it, the reverse.
		boolean hasCameraPermission = AppPermissionsUtils.hasCameraPermission(this);
		if (hasCameraPermission) {
			startCamera();
		}
		setEnableCameraButtonHidden(hasCameraPermission);
		setScannerHidden(!hasCameraPermission);

		mIsProcessing = false;
	}

	private void attemptJoinClassWithTextCodeEditText() {
		Editable text = mTextCodeEditText.getText();
		// Empty input does nothing here; non-empty input hides the keyboard and is sent as a typed
		// code (isQRCode false).
		if (!StringUtils.isEmpty(text)) {
			KeyboardUtils.hideKeyboard(this);
			joinClassWithCode(text.toString(), false);
		}
	}

	private void handleOnEmailGoogleButtonClicked() {
		Intent intent = new Intent(this, StudentSignInActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
	}

	/**
	 * isQRCode picks the endpoint and decides whether the camera is stopped now and restarted
	 * after an error.
	 */
	private void joinClassWithCode (String codeValue, boolean isQRCode) {
		if (isQRCode) {
			mScannerView.stopCamera();
		}

		// Guard against QR Code processing -> Text Code input processing and vice versa.
		mIsProcessing = true;

		// The argument is ignored by the override below, so the dialog is never cancellable.
		showLoadingDialog(false);

		// Cancelling the previous request means only the newest callback acts, for example when a
		// typed code is sent while a QR join is pending.
		if (mJoinClassCallback != null) {
			mJoinClassCallback.cancel();
		}

		mJoinClassCallback = new NetworkAdaptor.APICallback<JoinClassResponse>() {
			// Keeps the submitted code so the failure path can hand it to account creation.
			final String code = codeValue;
			@Override
			public void failure(NetworkAdaptor.Error error) {
				dismissLoadingDialog();

				// Catch error 671: continue with new student account creation for this code.
				if (error.isAPIError() && error.apiError.errorCode.intValue() == ErrorCodes.JOIN_EMAIL_SIGN_IN_CLASS) {
					// Started without a result request, so nothing returns to onActivityResult
					// from it, and mIsProcessing stays set until the next onResume.
					Intent intent = new Intent(StudentLoginQROrTextCodeActivity.this, CreateStudentAccountInfoActivity.class);
					intent.putExtra("REQUEST_KEY_JOIN_CODE", this.code);
					startActivity(intent);

				} else {
					// The flag is cleared only when the error dialog is dismissed; the camera
					// restarts only for the QR path, since a typed code never stopped it.
					DialogUtils.showApiError(StudentLoginQROrTextCodeActivity.this, error)
							.setOnDismissListener(dialog -> {
						mIsProcessing = false;
						if (isQRCode) {
							startCamera();
						}
					});
				}
			}
			@Override
			public void success(JoinClassResponse joinClassResponse) {
				dismissLoadingDialog();
				// A user token logs in as the returned person with the STUDENT session type and
				// skips the sign-in mode check.
				if (joinClassResponse.userToken != null) {
					Session.getInstance().login(joinClassResponse.person, joinClassResponse.userToken, Session.SessionType.STUDENT);
					finish();
				} else {
					if (joinClassResponse.classObject.getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT) {
						Intent intent = new Intent(StudentLoginQROrTextCodeActivity.this, StudentLoginStudentPickerActivity.class);
						intent.putExtra(StudentLoginStudentPickerActivity.REQUEST_KEY_JOIN_CLASS_RESPONSE, joinClassResponse);
						startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT);
					} else {
						Session.getInstance().loginWithClassCodeResponse(joinClassResponse);
						Toast.makeText(StudentLoginQROrTextCodeActivity.this, getString(R.string.toast_welcome_to_class, joinClassResponse.classObject.name), Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		};

		if (isQRCode) {
			NetworkAdaptor.joinClassByQRCode(codeValue, mJoinClassCallback);
		} else {
			NetworkAdaptor.joinClassByTempCode(codeValue, mJoinClassCallback);
		}
	}

	@Override
	protected void showLoadingDialog(boolean cancellable) {
		// Always passes false for cancellable and uses the processing message, whatever the caller
		// asks.
		super.showLoadingDialog(getString(R.string.processing_indicator_message), false);
	}

	private void setEnableCameraButtonHidden(boolean hidden) {
		mEnableCameraButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	private void setScannerHidden(boolean hidden) {
		// INVISIBLE rather than GONE keeps the scanner's space in the layout while it is hidden.
		mScannerView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Camera start failures show an alert instead of propagating the RuntimeException.
	 */
	private void startCamera() {
		try {
			mScannerView.startCamera();
		} catch (RuntimeException ex) {
			DialogUtils.showAlert(this, getString(R.string.camera_error), getString(R.string.camera_failed_to_start));
		}
	}
}
