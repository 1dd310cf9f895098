/*
 * Lets the user set the current class's icon, either by choosing from a grid of predefined icons
 * fetched from the server or by uploading a photo taken with the camera or picked from the
 * gallery. loadIcons fetches the icon list and hands it to the grid adapter, whose selection
 * callback updates mCurrentIcon; pressing back sends that icon to the server through
 * updateClassIcon. A photo result is decoded to a Bitmap and handed to UploadClassIconTask, whose
 * onIconUploaded callback also ends in updateClassIcon. The mIsUploading flag, set when a picker
 * result arrives, decides whether updateClassIcon applies the icon locally before the server
 * answers, and whether its callbacks dismiss the loading dialog and reload the grid.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ClassIconPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PredefinedIconsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.UploadClassIconTask;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;
import me.drakeet.materialdialog.MaterialDialog;

public class ClassIconPickerActivity extends ToolbarBaseActivity
        implements BaseGridAdapter.OnItemSelectedListener<PredefinedIcon>,
        UploadClassIconTask.OnIconUploadedListener {
    private RecyclerView mRecyclerView;
    private ArrayList<PredefinedIcon> mIcons;
    /**
     * Icon currently chosen. loadIcons seeds it with the class's saved icon, grid selections
     * replace it, and the server's reply to an update replaces it again; onBackPressed saves
     * whatever it holds.
     */
    private PredefinedIcon mCurrentIcon;
    private CannotConnectToServerErrorView mErrorView;
    private View mProgressBar;
    private NetworkAdaptor.APICallback<PredefinedIconsResponse> mPredefinedIconsCallback;
    private MaterialDialog mLoadingDialog;
    /**
     * Set from the moment a picker result arrives until the upload or the class update succeeds or
     * fails. While it is set, updateClassIcon skips the immediate local update and its callbacks
     * dismiss mLoadingDialog.
     */
    private boolean mIsUploading = false;
    /**
     * Path of the JPEG file created for the camera to write into. It survives recreation through
     * onSaveInstanceState and is cleared once a camera result has been handed to the upload task.
     */
    private String mImageFilePath;

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_choose_class_icon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is shown and the flag set for every result, including cancelled or unrelated
        // ones; the final else branch undoes both when no image is available.
        mLoadingDialog = DialogUtils.showLoadingDialog(this);
        mIsUploading = true;

        final Intent fromData = data;

        // Gallery results are accepted on any result code as long as a content URI came back, and
        // the bitmap is loaded asynchronously through Glide before upload.
        if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY
                && fromData != null
                && fromData.getData() != null) {
            ImageUtils.getBitmapFromUriAsync(this, fromData.getData().toString())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                Transition<? super Bitmap> transition) {
                            if( resource != null ) {
                                // The task reports back to this activity through onIconUploaded or
                                // onIconUploadFailed, and those callbacks finish the loading
                                // state.
                                UploadClassIconTask uploadClassIconTask = new UploadClassIconTask(ClassIconPickerActivity.this, ClassIconPickerActivity.this);
                                uploadClassIconTask.execute(resource);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            mLoadingDialog.dismiss();
                            mIsUploading = false;
                        }
                    });
        }
        else if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA
                && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            if (mImageFilePath == null) {
                // No file path was provided, so take the image from the result extras
                Bundle extras = data.getExtras();
                bitmap = (Bitmap) extras.get("data");
            } else {
                // The camera activity saved the image to the file path; decode it from there
                bitmap = BitmapFactory.decodeFile(mImageFilePath);
            }

            UploadClassIconTask uploadClassIconTask = new UploadClassIconTask(this, this);
            uploadClassIconTask.execute(bitmap);
            // Once the path is cleared, a later camera result that comes without a fresh path
            // reads the bitmap from the intent extras instead.
            mImageFilePath = null;
        } else {
            mLoadingDialog.dismiss();
            mIsUploading = false;
        }

    }

    /**
     * Runs on every back press, even when the selection never changed, so the server receives the
     * current icon each time the screen is left.
     */
    @Override
    public void onBackPressed() {
        // Save the currently selected class icon when leaving the screen.
        updateClassIcon(mCurrentIcon);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a camera capture started before the activity was recreated can
        // still find its file.
        outState.putString("image_file_path", mImageFilePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mImageFilePath = savedInstanceState.getString("image_file_path");
        }
        setContentView(R.layout.activity_class_icon_picker);

        mRecyclerView = ((RecyclerView) findViewById(R.id.activity_class_icon_picker_recyclerview));
        mErrorView = (CannotConnectToServerErrorView) findViewById(R.id.error_view);
        // Stays visible until the icon-list callback in loadIcons dismisses it, whether the
        // request succeeds or fails.
        mProgressBar = ViewUtils.displayIndeterminateProgressBar(this);
        GridLayoutManager manager = new GridLayoutManager(this, getResources().getInteger(R.integer.picker_grid_span_count));
        mRecyclerView.setLayoutManager(manager);

        loadIcons();

        ((Button) findViewById(R.id.button_use_photo)).setOnClickListener(v -> {
            // Each tap creates a new cache file. Its path is passed to the photo dialog and reused
            // in onRequestPermissionsResult when camera permission is granted.
            mImageFilePath = CameraUtils.createJpegFileinCacheDirectory(ClassIconPickerActivity.this);
            DialogUtils.showUploadPhotoDialog(ClassIconPickerActivity.this,
                    R.string.update_class_icon, mImageFilePath);
        });
    }

    /**
     * Fetches the predefined icon list for the session's class and rebuilds the grid from it. It
     * runs on create, on retry after a failed fetch, and after a successful upload update, so the
     * grid picks up the new icon.
     */
    private void loadIcons() {
        MCClass classObject = Session.getInstance().getClassObject();

        // If we have an old callback, cancel it to be safe.
        if (mPredefinedIconsCallback != null) {
            mPredefinedIconsCallback.cancel();
        }

        // Load in the predefined class icons list
        mIcons = new ArrayList<>();
        // Seeds the selection with the icon the session's class has now, which the adapter
        // receives as the preselected item.
        mCurrentIcon = classObject.getClassIcon();

        mPredefinedIconsCallback = new NetworkAdaptor.APICallback<PredefinedIconsResponse>() {
            @Override
            public void success(PredefinedIconsResponse response) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressBar);
                // mIcons was replaced with a new empty list above, so a reload does not append to
                // the old items.
                mIcons.addAll(response.icons);
                setupRecyclerView(mIcons);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressBar);
                // The retry button calls loadIcons again, which cancels this callback and starts a
                // new request.
                mErrorView.retryButton.setVisibility(View.VISIBLE);
                mErrorView.retryButton.setOnClickListener(v -> loadIcons());
                DialogUtils.showApiError(ClassIconPickerActivity.this, error);
            }
        };
        NetworkAdaptor.getClassIcons(classObject.classId, mPredefinedIconsCallback);
    }

    private void setupRecyclerView(ArrayList<PredefinedIcon> icons) {
        // A new adapter is built on each load, with mCurrentIcon as the preselected item and this
        // activity as the selection listener.
        ClassIconPickerAdapter adapter = new ClassIconPickerAdapter(this, this, icons, mCurrentIcon);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemSelected(PredefinedIcon predefinedIcon) {
        // Only records the choice; nothing is sent to the server until onBackPressed.
        mCurrentIcon =  predefinedIcon;
    }

    @Override
    protected void onDestroy() {
        // Cancels any icon-list request still pending before the activity is destroyed.
        if (mPredefinedIconsCallback != null) {
            mPredefinedIconsCallback.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sends the icon's id and current URL to the server as the class's icon_id and icon_key
     * settings. For a grid pick (mIsUploading false), the session is updated and a
     * settings-changed event is posted at once. For an upload, the session is updated only in the
     * success callback, which also dismisses the dialog and reloads the grid. On failure, the
     * session icon is reset to oldIcon in both cases.
     */
    private void updateClassIcon(PredefinedIcon predefinedIcon) {
        final Session session = Session.getInstance();
        MCClass mcClass = session.getClassObject();

        // Make sure we set the previous icon if the call fails
        final PredefinedIcon oldIcon = new PredefinedIcon(mcClass.iconId, mcClass.iconUrl);

        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse object) {
                // The server's reply replaces mCurrentIcon in both modes, so a later back press
                // sends the server's version of the icon.
                mCurrentIcon = new PredefinedIcon(object.classObject.iconId, object.classObject.iconUrl) ;
                if (mIsUploading) {
                    mLoadingDialog.dismiss();
                    mIsUploading = false;
                    session.setCurrentClassIcon(mCurrentIcon);
                    AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
                    loadIcons();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Restore the old class icon and cancel the upload
                if (mIsUploading) {
                    mLoadingDialog.dismiss();
                    mIsUploading = false;
                }
                // This also reverts the immediate change made for a grid pick.
                session.setCurrentClassIcon(oldIcon);
                AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
                DialogUtils.showApiError(ClassIconPickerActivity.this, error);
            }
        };

        HashMap<String, String> props = new HashMap<>();
        props.put("icon_id", predefinedIcon.iconId);
        props.put("icon_key", predefinedIcon.getCurrentIconUrl());
        NetworkAdaptor.updateMultipleClassSettings(mcClass.classId, props, callback);

        // Runs after the request is sent. It checks the same flag as the success callback, so
        // either this branch or that callback updates the session, never both.
        if (!mIsUploading) {
            // Set the new icon as soon as we can in the local class object, don't wait for the callback
            session.setCurrentClassIcon(predefinedIcon);
            AppConfig.getInstance().getEventBus().post(new ClassSettingsActivity.ClassSettingsDidChangeEvent());
        }
    }

    @Override
    public void onIconUploadFailed(NetworkAdaptor.Error error) {
        // Close the loading dialog and show the error
        if (mIsUploading) {
            mLoadingDialog.dismiss();
            mIsUploading = false;
            DialogUtils.showApiError(ClassIconPickerActivity.this, error);
        }
    }

    @Override
    public void onIconUploaded(String iconKey) {
        // The uploaded key is passed as both the id and the URL argument. For example, key k
        // becomes PredefinedIcon(k, k).
        PredefinedIcon newIcon = new PredefinedIcon(iconKey, iconKey);
        updateClassIcon(newIcon);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Once camera permission is granted, the camera is launched with the file path created
            // by the use-photo button.
            case AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION: {
                AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> {
                    CameraUtils.startCameraActivityForResult(ClassIconPickerActivity.this, mImageFilePath);
                }, null);
            }
        }
    }
}
