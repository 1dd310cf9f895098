/*
 * Scans a QR code with the camera, sends its text to the server and opens the screen that matches
 * the server's answer. An item code opens ItemActivity, and this activity closes when that screen
 * returns. A student-link code reopens the family or class home screen with the link info.
 * Anything else shows an error that resumes scanning. The mIsProcessing flag, camera start/stop
 * and the pending network callback together keep exactly one code in flight at a time. onResume
 * restarts the camera when permission is held and clears the flag. onPause stops the camera and
 * onStop cancels any request still pending.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ShortcutQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ScanQRCodeActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * True from the moment a code is read until an error dialog is dismissed or the activity
     * resumes; while true, further reads are ignored.
     */
    private boolean mIsProcessing = false;

    private QRCodeReaderView mScannerView;
    private Button mEnableCameraButton;

    /**
     * The request for the current scan, kept so the loading dialog's cancel action and onStop can
     * cancel it.
     */
    private NetworkAdaptor.APICallback<ShortcutQRCodeResponse> mQRCodeScanCallback;

    private void didReceiveQRCodeResponse(ShortcutQRCodeResponse shortcutQRCodeResponse) {
        // Dispatches on the response type. Only the Unknown case, or a student link with no link
        // info, returns the user to scanning; the other successful paths leave the camera stopped.
        switch (shortcutQRCodeResponse.getType()) {
            case Item:
                Intent intent = new Intent(this, ItemActivity.class);
                intent.putExtra("ITEM_JSON_KEY", shortcutQRCodeResponse.item);
                // Started for a result so that onActivityResult can close this scanner once the
                // item screen returns.
                startActivityForResult(intent, Constants.REQUEST_CODE_QR_CODE_SCANNING_RESULT_REQUEST_CODE);
                break;

            case PromptStudentLink:
                PromptStudentLinkInfoResponse linkInfoResponse = shortcutQRCodeResponse.getPromptStudentLinkInfoResponse();

                if (linkInfoResponse == null) {
                    showUnknownQRCodeDialog();
                    break;
                }
                // Parents land on the family home screen and everyone else on the class home
                // screen, both carrying the link info under the same extra key.
                Intent homeScreenIntent;
                if(Session.getInstance().isParentSession()){
                    homeScreenIntent = new Intent(this, FamilyMainActivity.class);
                }else{
                    homeScreenIntent = new Intent(this, ClassMainActivity.class);
                }
                homeScreenIntent.putExtra("BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO", linkInfoResponse);
                // CLEAR_TOP removes any activities above an existing instance of the home screen,
                // so the link is handled there rather than on a new copy stacked above this
                // scanner.
                homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeScreenIntent);

                break;

            case Unknown:
                showUnknownQRCodeDialog();
                break;
        }
    }

    private void showUnknownQRCodeDialog() {
        DialogUtils.showAlert(this,
                getString(R.string.qr_code_unknown_error_title),
                getString(R.string.qr_code_unknown_error_message),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing the dialog clears the processing flag and restarts the
                        // camera, so the next code can be read.
                        mIsProcessing = false;
                        mScannerView.startCamera();
                    }
                });
    }

    private void updateCameraPermissionDependentUI(boolean hasCameraPermission) {
        // The scanner goes INVISIBLE rather than GONE, so it keeps its layout space while the
        // enable-camera button is shown.
        mEnableCameraButton.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);
        mScannerView.setVisibility(hasCameraPermission ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_scan_qr_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The ItemActivity was dismissed, let's close the ScanQRCodeActivity
            case Constants.REQUEST_CODE_QR_CODE_SCANNING_RESULT_REQUEST_CODE:
                // Any return from the item screen closes this activity, whatever its resultCode.
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        mScannerView = (QRCodeReaderView) findViewById(R.id.bar_scanner_view);
        mScannerView.setOnQRCodeReadListener(this);

        mEnableCameraButton = (Button) findViewById(R.id.camera_permissions_button);
        // The button only asks for permission; onResume checks it again and starts the camera when
        // the activity returns to the foreground.
        mEnableCameraButton.setOnClickListener(v -> AppPermissionsUtils.requestCameraPermission(this, null));
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The reader can report the same code repeatedly; the flag lets only the first read
        // through until processing ends.
        if (mIsProcessing) {
            return;
        }

        // The camera stops and the flag is set before the request starts, so no second read can
        // start another request.
        mScannerView.stopCamera();

        mIsProcessing = true;

        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                // The field is read only when the user cancels, and by then it holds the callback
                // assigned just below for this scan.
                mQRCodeScanCallback.cancel();
                return null;
            }
        });

        mQRCodeScanCallback = new NetworkAdaptor.APICallback<ShortcutQRCodeResponse>() {
            @Override
            public void success(ShortcutQRCodeResponse result) {
                materialDialog.dismiss();
                didReceiveQRCodeResponse(result);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                DialogUtils.showApiError(ScanQRCodeActivity.this, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        // After the API error is acknowledged, scanning resumes by clearing the
                        // flag and restarting the camera.
                        mIsProcessing = false;
                        mScannerView.startCamera();
                        return null;
                    }
                });

            }
        };

        NetworkAdaptor.scanShortcutQRCode(text, mQRCodeScanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only the camera request code is handled, and handling it is delegated to
            // AppPermissionsUtils.
            case AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION:
                AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, null, null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission is checked on every resume, so a grant made while the activity was in the
        // background is picked up here.
        boolean hasCameraPermission = AppPermissionsUtils.hasCameraPermission(this);

        if (hasCameraPermission) {
            // Start camera
            mScannerView.startCamera();
        }

        updateCameraPermissionDependentUI(hasCameraPermission);

        // Clears a flag left true by a scan that led to another screen, so returning here allows
        // scanning again.
        mIsProcessing = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null until the first code is read; otherwise the pending request is cancelled so its
        // callbacks do not run after the activity stops.
        if (mQRCodeScanCallback != null) {
            mQRCodeScanCallback.cancel();
        }
    }


    public void cameraNotFound() {
        // No op
    }
}
