/*
 * Student sign-in screen that reads a class QR code with the camera and joins that class through
 * NetworkAdaptor.joinClassByQRCode. When a code is read, the camera stops, mIsProcessing is set
 * and a loading dialog is shown. The request callback is kept in mQRCodeScanCallback, so both
 * onPause and the dialog's cancel action can cancel it. On success, a class in single-student
 * sign-in mode opens the student picker; any other class logs the session in and finishes. On
 * failure, the error is shown and scanning starts again. Child sign-in screens report back through
 * onActivityResult.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class StudentLoginQRCodeActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {

	private QRCodeReaderView mScannerView;
	/**
	 * Set when a read starts a request, and cleared on failure or in onResume; any read that
	 * arrives while it is set is dropped.
	 */
	private boolean mIsProcessing = false;
	/**
	 * The join request now running, kept so it can be cancelled; it stays null until the first
	 * scan.
	 */
	private NetworkAdaptor.APICallback mQRCodeScanCallback;

	/**
	 * Also called with a null view from the camera error dialog in onResume; the result comes back
	 * to onActivityResult under REQUEST_CODE_SIGN_IN_RESULT.
	 */
	public void didTapTemporaryCode(View view) {
		Intent intent = new Intent(this, StudentLoginTempCodeActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
	}

	public void didTapUseEmailOrGoogle(View view) {
		Intent intent = new Intent(this,StudentLoginGoogleOrEmailActivity.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_SIGN_IN_RESULT);
	}

	@Override
	protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
		return ToolbarLeftButtonMode.BACK;
	}

	@Override
	protected String getToolbarCenterTitle() {
		return getString(R.string.title_activity_student_login_qrcode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes are handled the same way and the result code is ignored: only a valid
		// session closes this screen, so backing out of a child screen leaves the scanner open.
		if (requestCode == Constants.REQUEST_CODE_SIGN_IN_RESULT || requestCode == Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT) {
			if (Session.getInstance().hasValidSession()) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_login_qrcode);
		mScannerView = (QRCodeReaderView) findViewById(R.id.bar_scanner_view);
		mScannerView.setOnQRCodeReadListener(this);
	}


	public void cameraNotFound() {	}

	@Override
	public void onPause() {
		super.onPause();
		// The pending join is cancelled and the camera released when the screen pauses; onResume
		// starts the camera again and clears mIsProcessing.
		if (mQRCodeScanCallback != null) {
			mQRCodeScanCallback.cancel();
		}
		mScannerView.stopCamera();
	}

	@Override
	public void onQRCodeRead(String qrCode, PointF[] points) {
		if (mIsProcessing) {
			return;
		}
		// The camera is stopped before the request so no further codes are delivered while this
		// one is processed.
		mScannerView.stopCamera();
		mIsProcessing = true;
		// The cancel action reads mQRCodeScanCallback, which is assigned just below before the
		// request is sent.
		final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", new Function<Void, Void>() {
			@Override
			public Void apply(Void input) {
				mQRCodeScanCallback.cancel();
				return null;
			}
		});
		mQRCodeScanCallback = new NetworkAdaptor.APICallback<JoinClassResponse>() {
			@Override
			public void failure(NetworkAdaptor.Error error) {
				materialDialog.dismiss();
				DialogUtils.showApiError(StudentLoginQRCodeActivity.this, error);
				// Clearing the flag and restarting the camera lets the user scan another code
				// after dismissing nothing more than the error.
				mIsProcessing = false;
				mScannerView.startCamera();
			}
			@Override
			public void success(JoinClassResponse joinClassResponse) {
				materialDialog.dismiss();
				// The picker is started for a result, so a student chosen there returns through
				// onActivityResult under REQUEST_CODE_CHOOSE_STUDENT_RESULT.
				if (joinClassResponse.classObject.getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT) {
					Intent intent = new Intent(StudentLoginQRCodeActivity.this, StudentLoginStudentPickerActivity.class);
					intent.putExtra(StudentLoginStudentPickerActivity.REQUEST_KEY_JOIN_CLASS_RESPONSE, joinClassResponse);
					startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_STUDENT_RESULT);
				} else {
					Session.getInstance().loginWithClassCodeResponse(joinClassResponse);
					Toast.makeText(StudentLoginQRCodeActivity.this, "Welcome to " + joinClassResponse.classObject.name, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};
		NetworkAdaptor.joinClassByQRCode(qrCode, mQRCodeScanCallback);
	}

	@Override
	public void onResume() {
		super.onResume();

		// startCamera can throw a RuntimeException; instead of crashing, the dialog offers the
		// temporary-code screen as a fallback.
		try {
			mScannerView.startCamera();
		} catch (RuntimeException ex) {
			MaterialDialog dialog = new MaterialDialog(this);
			dialog.setTitle("Camera Error");
			dialog.setMessage("Failed to start the camera.");
			dialog.setPositiveButton("Enter Class Code", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					didTapTemporaryCode(null);
				}
			});
			dialog.show();
		}

		// Reset on every resume, so returning from the picker or a child screen makes scanning
		// possible again.
		mIsProcessing = false;
	}
}
