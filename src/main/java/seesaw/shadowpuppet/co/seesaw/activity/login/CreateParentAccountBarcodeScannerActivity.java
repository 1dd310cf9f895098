/*
 * Turns a scanned QR code into a parent-to-child link or the start of a new parent account.
 * onQRCodeRead stops the camera, stores the code in the shared wrapper and asks the server what it
 * names; didReceiveQRCodeResponse then sends the user to the child chooser, links the child
 * directly through addChild, or opens the account-details screen. mIsProcessing blocks further
 * reads while a request or dialog is open, and each path that goes back to scanning restarts the
 * camera and clears it. A successful link ends with setResult(RESULT_OK) and finish, passing the
 * outcome to the caller.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildQRCodeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateParentAccountBarcodeScannerActivity extends ToolbarBaseActivity implements QRCodeReaderView.OnQRCodeReadListener {
    private Button mEnableCameraButton;
    private QRCodeReaderView mScannerView;

    /**
     * Read from the "CreateParentAccountWrapperKey" extra and filled in here (QR code, class,
     * selected child) before being passed on under the same key.
     */
    private CreateParentAccountWrapper mWrapper;
    private NetworkAdaptor.APICallback<AddChildQRCodeResponse> mQRCodeScanCallback;
    private NetworkAdaptor.APICallback<AddChildResponse> mQRCodeProcessCallback;
    /**
     * True from the first accepted scan until the scan is abandoned or the screen resumes, so that
     * a code the camera keeps seeing starts only one request.
     */
    private boolean mIsProcessing = false;


    public void cameraNotFound() {
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_parent_account_barcode_scanner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result is passed up, and it closes this screen. A cancelled chooser
        // returns here, where onResume clears mIsProcessing.
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_CHILD_RESULT && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_parent_account_barcode_scanner);
        // Every later step dereferences this, so the starting intent must carry the wrapper.
        mWrapper = (CreateParentAccountWrapper)getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
        mScannerView = (QRCodeReaderView)findViewById(R.id.bar_scanner_view);
        mScannerView.setOnQRCodeReadListener(this);
        mEnableCameraButton = (Button)findViewById(R.id.camera_permissions_button);
        mEnableCameraButton.setOnClickListener(v -> {
            // Only asks for the permission; onResume checks it again and is where the scanner is
            // shown and the camera started.
            AppPermissionsUtils.requestCameraPermission(CreateParentAccountBarcodeScannerActivity.this, null);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startCamera in onResume, so the camera runs only while this screen is in the
        // foreground.
        mScannerView.stopCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The reader calls back for every frame that decodes, so repeat reads are dropped until
        // the flag is cleared.
        if (mIsProcessing) {
            return;
        }
        mScannerView.stopCamera();
        mIsProcessing = true;
        // Cancelling the loading dialog aborts the lookup and resumes scanning.
        // mQRCodeScanCallback is assigned a few lines below, before the dialog can be cancelled.
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, "Processing...", new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                mQRCodeScanCallback.cancel();
                mScannerView.startCamera();
                mIsProcessing = false;
                return null;
            }
        });
        // Stored before the lookup because addChild, the chooser and account creation all send
        // this code with their requests.
        mWrapper.mQRCode = text;
        mQRCodeScanCallback = new NetworkAdaptor.APICallback<AddChildQRCodeResponse>() {
            @Override
            public void success(final AddChildQRCodeResponse addChildQRCodeResponse) {
                materialDialog.dismiss();
                didReceiveQRCodeResponse(addChildQRCodeResponse);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                // Scanning resumes only once the user closes the error dialog, not as soon as the
                // request fails.
                DialogUtils.showApiError(CreateParentAccountBarcodeScannerActivity.this, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        mIsProcessing = false;
                        mScannerView.startCamera();
                        return null;
                    }
                });
            }
        };
        NetworkAdaptor.scanAddChildQRCode(text, mQRCodeScanCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, null, null);
        }
    }

    /**
     * Runs on first show and on every return from the chooser, the details screen or the
     * permission prompt. It keeps the scanner and the permission button in step with the current
     * camera permission.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean hasPermission = AppPermissionsUtils.hasCameraPermission(this);
        if (hasPermission) {
            mScannerView.startCamera();
        }
        // With permission the button is removed (GONE) and the scanner shown. Without it the
        // button shows and the scanner goes INVISIBLE, which keeps its space in the layout.
        setEnableCameraButtonHidden(hasPermission);
        setScannerHidden(!hasPermission);
        // Cleared here because a cancelled chooser or a return from the details screen comes back
        // through onResume with no other reset.
        mIsProcessing = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both callbacks stay null until a scan or an add-child request has started, hence the
        // checks.
        if (mQRCodeScanCallback != null) {
            mQRCodeScanCallback.cancel();
        }
        if (mQRCodeProcessCallback != null) {
            mQRCodeProcessCallback.cancel();
        }
    }

    /**
     * Links the scanned child to the current parent. On success it either shows an approval notice
     * and then finishes with an empty OK result, or shows a toast and returns the child under
     * ADDED_CHILD.
     */
    private void addChild(final Person child) {
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, this.getString(R.string.activity_create_parent_account_processing), new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                mQRCodeProcessCallback.cancel();
                mScannerView.startCamera();
                mIsProcessing = false;
                return null;
            }
        });
        mQRCodeProcessCallback = new NetworkAdaptor.APICallback<AddChildResponse>() {
            @Override
            public void success(AddChildResponse addChildResponse) {
                materialDialog.dismiss();
                // needApproval means the link is pending on the teacher's side, so no child is put
                // in the result.
                if (addChildResponse.needApproval) {
                    MaterialDialog d = new MaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
                    d.setTitle(R.string.activity_create_parent_account_processing);
                    d.setMessage(R.string.activity_create_parent_account_need_approval);
                    d.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    });
                    d.show();
                } else {
                    String childName = child.getDisplayName();
                    String s = getString(R.string.activity_create_parent_account_success, childName);
                    Toast.makeText(CreateParentAccountBarcodeScannerActivity.this,
                            s, Toast.LENGTH_SHORT).show();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(CreateParentAccountChooseChildActivity.ADDED_CHILD, child);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // A failed link resumes scanning at once, before the error is shown, so the user
                // can try another code.
                mScannerView.startCamera();
                mIsProcessing = false;
                materialDialog.dismiss();
                DialogUtils.showApiError(CreateParentAccountBarcodeScannerActivity.this, error);
            }
        };
        // With no session token the request also carries the wrapper's mAuthToken. Otherwise the
        // four-argument overload is used.
        if (Session.getInstance().getSessionToken() == null) {
            NetworkAdaptor.addChild(mWrapper.mcClass.classId, child.personId, mWrapper.mQRCode, mWrapper.mAuthToken, mQRCodeProcessCallback);
        } else {
            NetworkAdaptor.addChild(mWrapper.mcClass.classId, child.personId, mWrapper.mQRCode, mQRCodeProcessCallback);
        }
    }

    /**
     * Chooses the next step from the lookup. No student in the response opens the chooser; a
     * student in add-child mode asks for confirmation and then calls addChild; any other student
     * opens the account-details screen.
     */
    private void didReceiveQRCodeResponse(AddChildQRCodeResponse addChildQRCodeResponse) {
        final MCClass classObject = addChildQRCodeResponse.classObject;
        final Person person = addChildQRCodeResponse.student;
        // A class with no students gives the chooser nothing to list, so scanning resumes here
        // instead.
        if (classObject.students.isEmpty()) {
            DialogUtils.showErrorMessage(this, "There's no students in the class. Please contact the teacher!");
            mScannerView.startCamera();
            mIsProcessing = false;
            return;
        }
        mWrapper.mcClass = classObject;
        mWrapper.mSelectedChild = person;
        // A null student means the code names only the class, so the user picks the child. The
        // result comes back through onActivityResult.
        if (person == null) {
            // Require the user to select one of the student inside the class
            Intent intent = new Intent(CreateParentAccountBarcodeScannerActivity.this, CreateParentAccountChooseChildActivity.class);
            intent.putExtra("CreateParentAccountWrapperKey", mWrapper);
            startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_CHILD_RESULT);
        } else if (mWrapper.mIsInAddChildMode) {
            final MaterialDialog confirmChildDialog = new MaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
            confirmChildDialog.setTitle(getString(R.string.activity_create_parent_account_existing_account_dialog_title, person.getDisplayName()));
            confirmChildDialog.setMessage(getString(R.string.activity_create_parent_account_existing_account_dialog_msg, person.getDisplayName()));
            confirmChildDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmChildDialog.dismiss();
                    addChild(person);
                }
            });
            confirmChildDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScannerView.startCamera();
                    mIsProcessing = false;
                    confirmChildDialog.dismiss();
                }
            });
            confirmChildDialog.show();

        } else {
            // New-account path. Confirming starts the details screen without waiting for a result,
            // so this scanner stays underneath with mIsProcessing still set until onResume runs.
            final MaterialDialog d = new MaterialDialog(CreateParentAccountBarcodeScannerActivity.this);
            final String displayName = person.getDisplayName();
            d.setTitle(getString(R.string.activity_create_parent_account_new_account_dialog_title, displayName));
            d.setMessage(getString(R.string.activity_create_parent_account_new_account_dialog_msg, displayName));
            d.setPositiveButton(getString(R.string.activity_create_parent_account_dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    Intent intent = new Intent(CreateParentAccountBarcodeScannerActivity.this, CreateParentAccountInfoActivity.class);
                    intent.putExtra("CreateParentAccountWrapperKey", mWrapper);
                    startActivity(intent);
                }
            });
            d.setNegativeButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScannerView.startCamera();
                    mIsProcessing = false;
                    d.dismiss();
                }
            });
            d.show();
        }
    }
    private void setScannerHidden(boolean isScannerHidden) {
        mScannerView.setVisibility(isScannerHidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void setEnableCameraButtonHidden(boolean isCameraButtonhidden) {
        mEnableCameraButton.setVisibility(isCameraButtonhidden ? View.GONE : View.VISIBLE);
    }
}
