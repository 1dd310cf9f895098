/*
 * Edits the user's public profile (display name, about text, colour theme and icon), starting from
 * a PublicProfileAPIObject passed serialized in the launching intent. Themes are loaded through
 * EditPublicProfilePresenter to fill the colour picker, and picks are written straight onto the
 * profile object. Tapping the icon creates a cache JPEG path and offers a photo dialog; a camera
 * or gallery result is turned into a Bitmap and handed to UploadPublicProfileIconTask, whose
 * listener callbacks keep the bitmap. The check button sends the edited fields and that bitmap's
 * file path to the presenter, and a successful save returns the server's profile under
 * RESULT_KEY_PUBLIC_PROFILE.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ThemePickerAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.UploadPublicProfileIconTask;

public class EditPublicProfileActivity extends ToolbarBaseActivity
    implements BaseGridAdapter.OnItemSelectedListener<AppTheme>,
    EditPublicProfilePresenter.EditPublicProfileCallback, UploadPublicProfileIconTask.OnProfileIconUploadedListener {

    /**
     * The profile to edit comes in under this key, and the saved profile goes back under
     * RESULT_KEY_PUBLIC_PROFILE.
     */
    public static final String REQUEST_KEY_PUBLIC_PROFILE = "REQUEST_KEY_PUBLIC_PROFILE";
    public static final String RESULT_KEY_PUBLIC_PROFILE = "RESULT_KEY_PUBLIC_PROFILE";
    private PublicProfileAPIObject mPublicProfile;

    private LinearLayout mProfileIconContainer;
    private ImageView mProfileIcon;
    private EditText mNameInput;
    private EditText mAboutInput;
    private RecyclerView mColorRecyclerView;
    private View mProgressView;
    /**
     * Path of the JPEG the camera should write to; set on icon tap, read by the permission handler
     * and the camera result, then cleared.
     */
    private String mImageFilePath;
    /**
     * Bitmap from the latest onIconUploaded; while null, saving passes no file path.
     */
    private Bitmap mProfileBitmap;
    /**
     * Shared by the icon upload and the save; each shows a new dialog here and its own callbacks
     * dismiss it.
     */
    private MaterialDialog mLoadingDialog;

    private EditPublicProfilePresenter mPresenter;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera runs in another activity, so this screen can be recreated before the result
        // arrives; keeping the path lets onActivityResult still decode the file the camera wrote.
        outState.putString("image_file_path", mImageFilePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so a pending camera result can still find its file.
        if (savedInstanceState != null) {
            mImageFilePath = savedInstanceState.getString("image_file_path");
        }

        setContentView(R.layout.activity_edit_public_profile);

        mPublicProfile = (PublicProfileAPIObject) getIntent().getSerializableExtra(REQUEST_KEY_PUBLIC_PROFILE);

        mPresenter = new EditPublicProfilePresenter(this);

        mProfileIconContainer = (LinearLayout) findViewById(R.id.public_profile_icon_container);
        mProfileIcon = (ImageView) findViewById(R.id.public_profile_icon);
        mNameInput = (EditText) findViewById(R.id.public_profile_name_edit_text);
        mAboutInput = (EditText) findViewById(R.id.public_profile_about_edit_text);
        mColorRecyclerView = (RecyclerView) findViewById(R.id.edit_public_profile_color_picker_recyclerview);

        setupEditTextListeners();

        mNameInput.clearFocus();
        PromptLibraryUtils.setupColorThemePicker(this, mColorRecyclerView);

        mProgressView = ViewUtils
            .displayIndeterminateProgressBar(this, R.layout.view_indeterminate_progress_with_overlay);
        // The overlay shown above is removed only by the theme callbacks.
        mPresenter.loadThemes();
        loadProfileIntoUI();

        setGreenCheckToolbarRightButton(v -> {
            // Stays null unless an icon was uploaded on this screen, so the presenter gets a null
            // path when the icon was not changed.
            String uploadFilePath = null;
            if (mProfileBitmap != null) {
                uploadFilePath = ImageUtils.getAbsolutePathForBitmap(this, mProfileBitmap);
            }
            mPublicProfile.displayName = mNameInput.getText().toString();
            mPublicProfile.description = mAboutInput.getText().toString();
            // Dismissed by savingProfileDidFail or savingProfileDidSucceed.
            mLoadingDialog = DialogUtils.showLoadingDialog(this);
            mPresenter.saveProfileChanges(mPublicProfile, uploadFilePath);

        });
    }

    private void loadProfileIntoUI() {
        ImageUtils
            .loadCircleImage(EditPublicProfileActivity.this, mPublicProfile.profilePhotoUrl, mProfileIcon);

        mProfileIconContainer.setOnClickListener(v -> {
            // A new target file is created on each tap; if that yields null, the photo dialog is
            // not shown.
            mImageFilePath = CameraUtils.createJpegFileinCacheDirectory(this);
            if (mImageFilePath != null) {
                DialogUtils
                    .showUploadPhotoDialog(EditPublicProfileActivity.this,
                        R.string.public_profile_upload_photo,mImageFilePath);
            }
        });

        mNameInput.setText(mPublicProfile.displayName);
        mAboutInput.setText(mPublicProfile.description);
    }

    private void setupEditTextListeners() {
        ObjectCreationLimits objectCreationLimits = Session.getInstance().getUserInfo().objectCreationLimits;
        int nameMaxCharLimit = objectCreationLimits.publicProfileDisplayNameCharLimit;
        int descMaxCharLimit = objectCreationLimits.publicProfileDescCharLimit;

        // Shared by both fields: saving is disabled while the name is empty or either text is over
        // its limit, e.g. with a description limit of 200, a 201-character about text disables the
        // button.
        Runnable charCountLimitReachedCallback = () -> {
            String name = mNameInput.getText().toString();
            String desc = mAboutInput.getText().toString();
            setRightToolbarButtonDisabled(StringUtils.isEmpty(name)
                || name.length() > nameMaxCharLimit
                || desc.length() > descMaxCharLimit);
        };

        EditTextUtils.addCharacterCountRestriction(mNameInput, nameMaxCharLimit,
            getString(R.string.char_limit, nameMaxCharLimit), charCountLimitReachedCallback);
        EditTextUtils.addCharacterCountRestriction(mAboutInput, descMaxCharLimit,
            getString(R.string.char_limit, descMaxCharLimit), charCountLimitReachedCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission request is handled; when granted, the camera starts with the
        // file path created on the icon tap.
        if(requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(
                this,
                grantResults,
                () -> CameraUtils.startCameraActivityForResult(this, mImageFilePath),
                null
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, leaving the current icon in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY
                && data != null
                && data.getData() != null) {
                // This dialog is dismissed by onIconUploaded, onIconUploadFailed, or when the
                // picked image fails to load.
                mLoadingDialog = DialogUtils.showLoadingDialog(this);

                // The gallery URI is loaded asynchronously as a Bitmap, and the upload starts only
                // once it is ready.
                ImageUtils
                    .getBitmapFromUriAsync(this, data.getData()
                        .toString())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                new UploadPublicProfileIconTask(EditPublicProfileActivity.this,
                                    EditPublicProfileActivity.this).execute(resource);
                            } else {
                                mLoadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            mLoadingDialog.dismiss();
                        }
                    });
            } else if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA) {
                mLoadingDialog = DialogUtils.showLoadingDialog(this);
                Bitmap bitmap = null;
                // With no saved path, the bitmap comes from the result's "data" extra; otherwise
                // it is decoded from the file at the saved path.
                if (mImageFilePath == null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    bitmap = BitmapFactory.decodeFile(mImageFilePath);
                }
                new UploadPublicProfileIconTask(EditPublicProfileActivity.this, this).execute(bitmap);

                // Cleared so that a later camera result with no new path falls back to the intent
                // extra instead of reusing an old file.
                mImageFilePath = null;
            }

        }
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.my_profile_edit_title);
    }

    @Override
    public void onItemSelected(AppTheme item) {
        // Written straight onto the profile, so the pick is part of the object the next save
        // passes to the presenter.
        mPublicProfile.colorTheme = item;
    }

    @Override
    public void loadingColorThemesDidFail(NetworkAdaptor.Error err) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        DialogUtils.showApiError(this, err);
    }

    @Override
    public void loadingColorThemesDidSucceed(ArrayList<AppTheme> themes) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        // The profile's current theme is passed in as the preselected item.
        mColorRecyclerView
            .setAdapter(new ThemePickerAdapter(this, this, themes, mPublicProfile.colorTheme));
    }

    @Override
    public void savingProfileDidFail(NetworkAdaptor.Error err) {
        mLoadingDialog.dismiss();
        DialogUtils.showApiError(this, err);
    }

    @Override
    public void savingProfileDidSucceed(PublicProfileAPIObject profile) {
        mLoadingDialog.dismiss();
        Intent returnIntent = new Intent();
        // Returns the profile from the save response, not the locally edited copy.
        returnIntent.putExtra(RESULT_KEY_PUBLIC_PROFILE, profile);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onIconUploaded(Bitmap icon) {
        mLoadingDialog.dismiss();
        // Shows the new icon from a local file for the bitmap and keeps the bitmap, so the check
        // button can pass its path to the presenter.
        ImageUtils.loadCircleImage(this, ImageUtils.getAbsolutePathForBitmap(this, icon), mProfileIcon);
        mProfileBitmap = icon;
    }

    @Override
    public void onIconUploadFailed(NetworkAdaptor.Error err) {
        mLoadingDialog.dismiss();
        DialogUtils.showApiError(this, err);
    }
}
