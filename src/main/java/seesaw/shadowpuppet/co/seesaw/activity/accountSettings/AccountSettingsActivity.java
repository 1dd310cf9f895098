/*
 * Shows and edits the signed-in person's account settings, working directly on the shared Person
 * held by Session. On start it either fills the views from data already in the session or first
 * refreshes dashboard info, showing a progress view until the merge callback runs configureViews.
 * That method copies the Person's values into the fields and applies per-row server options
 * (editable, read-only or hidden) plus app-flavor and session-type rules. Text edits are committed
 * when a field loses focus, and checkbox taps commit at once: updateField writes the new value
 * into the Person first, sends it through NetworkAdaptor, and restores the old value on failure. A
 * new profile picture comes from the gallery or camera through onActivityResult, is uploaded, and
 * then triggers a full refresh.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ThemePickerActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountSettingsConfigs;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AccountUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ChangeEmailDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ChangePasswordDialog;

/**
 * Implements the focus listener so each text field commits on blur, and the email-dialog callback
 * so an address changed in ChangeEmailDialog is shown here.
 */
public class AccountSettingsActivity extends ToolbarBaseActivity implements View.OnFocusChangeListener, ChangeEmailDialog.ChangeEmailCallback {
    /**
     * Intent extra key; when true, the first successful refresh scrolls to the notification area
     * for the current app flavor, and the extra is then removed.
     */
    public static final String SCROLL_TO_NOTIFICATIONS_SETTINGS = "SCROLL_TO_NOTIFICATIONS_SETTINGS";

    /**
     * Carries no data; it is posted on the app event bus on every back press, whether or not any
     * setting changed.
     */
    public static class AccountSettingsDidChangeEvent {}

    /**
     * mProgressView and mContentView are always switched as a pair: progress visible while loading
     * or uploading, content visible otherwise.
     */
    private View mProgressView;
    private View mParentNotificationArea;
    private View mClassroomNotificationArea;
    private ScrollView mContentView;
    private TextView mParentEmailNotificationSetting;
    private TextView mParentPushNotificationSetting;
    private TextView mParentDownloadArchivesLabel;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mDisplayNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private CheckBox mEmailNotification;
    private CheckBox mPushNotification;
    private CheckBox mSmsNotification;
    private CheckBox mProductNotification;
    private ImageView mProfilePictureView;
    private TextView mThemeTextView;
    private View mSeesawPlusView;

    /**
     * Set only when a dashboard refresh has merged; saved in instance state, so a recreated
     * activity or a later onStart fills the views from the session without another network call.
     */
    private boolean mHasRefreshDashboardInfo;
    /**
     * Handle of the in-flight dashboard refresh, assigned only in updateDashboardInfo and
     * cancelled in onStop.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * JPEG path the camera app is told to write to; set just before launching the camera and
     * cleared after decoding. It is kept in instance state because the activity can be recreated
     * while the camera app is in front.
     */
    private String mImageFilePath;

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_account_settings);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the camera is started the same way as from the context menu.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, () -> startCameraActivity(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // If saved, read instance state
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; a missing flag defaults to
            // false, which forces a refresh in onStart.
            mHasRefreshDashboardInfo = savedInstanceState.getBoolean("mHasRefreshDashboardInfo", false);
            mImageFilePath = savedInstanceState.getString("mImageFilePath");
        }

        // UI elements
        mProgressView = findViewById(R.id.progress_view);
        mContentView = (ScrollView) findViewById(R.id.content_view);
        mParentNotificationArea = findViewById(R.id.parent_notification_area);
        mClassroomNotificationArea = findViewById(R.id.class_notification_area);
        mFirstNameEditText = (EditText) findViewById(R.id.first_name_edit_text);
        mLastNameEditText = (EditText) findViewById(R.id.last_name_edit_text);
        mDisplayNameEditText = (EditText) findViewById(R.id.display_name_edit_text);
        mEmailEditText = (EditText) findViewById(R.id.email_edit_text);
        // Tapping the email field opens a dialog instead of editing inline; didChangeEmail writes
        // the result back into the field.
        mEmailEditText.setOnClickListener( view -> didTapEmail());
        mPhoneEditText = (EditText) findViewById(R.id.phone_edit_text);
        mEmailNotification = (CheckBox) findViewById(R.id.email_notifications_toggle);
        mPushNotification = (CheckBox) findViewById(R.id.push_notifications_toggle);
        mSmsNotification = (CheckBox) findViewById(R.id.sms_notifications_toggle);
        mProfilePictureView = (ImageView) findViewById(R.id.profile_pic_image_view);
        mProductNotification = (CheckBox) findViewById(R.id.seesaw_notifications_toggle);
        mParentEmailNotificationSetting = (TextView) findViewById(R.id.parent_email_notification_setting);
        mParentPushNotificationSetting = (TextView) findViewById(R.id.parent_push_notification_setting);
        mParentDownloadArchivesLabel = (TextView) findViewById(R.id.parent_download_archives_label);
        mSeesawPlusView = findViewById(R.id.seesaw_plus_row);

        // Hide keyboard when the input is complete
        KeyboardUtils.AutoHideKeyboardEditorAction autoHideKeyboardEditorAction = new KeyboardUtils.AutoHideKeyboardEditorAction();
        mFirstNameEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        mLastNameEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        mEmailEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        mPhoneEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);
        mDisplayNameEditText.setOnEditorActionListener(autoHideKeyboardEditorAction);

        // Focus change listener
        mFirstNameEditText.setOnFocusChangeListener(this);
        mLastNameEditText.setOnFocusChangeListener(this);
        mEmailEditText.setOnFocusChangeListener(this);
        mPhoneEditText.setOnFocusChangeListener(this);
        mDisplayNameEditText.setOnFocusChangeListener(this);

        // Context menu
        registerForContextMenu(mProfilePictureView);

        // Theme
        mThemeTextView = (TextView) findViewById(R.id.settings_theme);
        // The theme row is only made visible for parent sessions; for other sessions it keeps
        // whatever visibility the layout declares.
        View themeContainer = findViewById(R.id.settings_theme_container);
        if (Session.getInstance().isParentSession()) {
            mThemeTextView.setOnClickListener( view -> launchThemePickerActivity());
            themeContainer.setVisibility(View.VISIBLE);
            // Fills the theme label now; setThemeToUi applies the same parent-session check.
            setThemeToUi();
        }
    }

    /**
     * Handles results of the picture choices offered in the profile picture context menu; both
     * branches end in uploadProfilePicture, and any other request code only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery branch has no resultCode test: only a result carrying a data Uri goes on.
        boolean gallery = requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY;
        boolean camera = requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA;
        if (gallery && data != null && data.getData() != null){
            // The content Uri is passed as a string to Universal Image Loader, which decodes it
            // off the calling thread and reports through the listener.
            String imageSource = data.getData().toString();

            // Loads the picked image asynchronously and uploads it as the profile picture.
            ImageLoader.getInstance().loadImage(imageSource, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The library's fail reason is appended to the message, so the user sees why
                    // the decode failed.
                    DialogUtils.showErrorMessage(AccountSettingsActivity.this, "Failed to load the image. Please try again. " + failReason.toString());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Upload starts only after a full bitmap has been produced; started and
                    // cancelled loads do nothing.
                    uploadProfilePicture(bitmap);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
        else if (camera && resultCode == RESULT_OK) {
            // Only a RESULT_OK camera result is handled; a cancelled capture leaves mImageFilePath
            // set until the next camera start replaces it.
            Bitmap bitmap;
            if(mImageFilePath == null) {

                // Fallback: no output file was set, so use the bitmap returned in the result extras.
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            else{
                // Reads the full-size file the camera app wrote to the path chosen in
                // startCameraActivity; clearing the path afterwards means a later result with no
                // new path falls back to the extras thumbnail.
                bitmap = BitmapFactory.decodeFile(mImageFilePath);
                mImageFilePath = null;
            }

            uploadProfilePicture(bitmap);
        }

        // Super runs after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clearing focus fires onFocusChange with hasFocus false, which validates and commits the
        // focused field before the screen closes. Only one field can hold focus, so at most one
        // branch runs.
        if(mFirstNameEditText.hasFocus()) {
            mFirstNameEditText.clearFocus();
            resignFirstResponder();
        }
        else if (mLastNameEditText.hasFocus()) {
            mLastNameEditText.clearFocus();
            resignFirstResponder();
        }
        else if (mEmailEditText.hasFocus()) {
            mEmailEditText.clearFocus();
            resignFirstResponder();
        }
        else if (mPhoneEditText.hasFocus()) {
            mPhoneEditText.clearFocus();
            resignFirstResponder();
        }
        else if (mDisplayNameEditText.hasFocus()) {
            mDisplayNameEditText.clearFocus();
            resignFirstResponder();
        }
        // Posted before super, so listeners are told even when the back press comes from the
        // failed-refresh dialog in updateDashboardInfo.
        AppConfig.getInstance().getEventBus().post(new AccountSettingsDidChangeEvent());
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check which input did the user select
        switch (item.getItemId()){
            case R.id.select_picture_from_gallery_menu_item:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.image_picker_title)), Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);
                return true;

            case R.id.take_picture_from_camera_menu_item:
                // startCameraActivity is handed to AppPermissionsUtils as the action to run once
                // the permission is available; a grant delivered later arrives in
                // onRequestPermissionsResult, which starts the camera in the same way.
                AppPermissionsUtils.requestCameraPermission(this, () -> startCameraActivity());
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        // Only the profile picture view is registered for a context menu in onCreate, so this
        // check filters out any other view.
        if (v == mProfilePictureView) {
            inflater.inflate(R.menu.profile_picture_menu, menu);
            menu.setHeaderTitle("Update profile picture");
        }
    }

    /**
     * Each toggle handler ignores the view it receives and passes its own checkbox, because
     * updateField picks its branch by view identity.
     */
    public void onEmailNotificationToggleChanged(View view) {
        updateField(mEmailNotification);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only the five EditText fields register this listener; the check guards the cast below.
        if (!(view instanceof EditText)) {
            return;
        }

        // Validation runs first so invalid text is reset to the stored value; updateField then
        // finds it equal to the Person's value and sends nothing. Example: a first name rejected
        // by isFirstNameValid is replaced by person.firstName, and no request is made.
        if(!hasFocus) {
            validateEditText((EditText) view);
            updateField(view);
        }
    }

    public void onPushNotificationToggleChanged(View view) {
        updateField(mPushNotification);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that onCreate reads back.
        outState.putBoolean("mHasRefreshDashboardInfo", mHasRefreshDashboardInfo);
        outState.putString("mImageFilePath", mImageFilePath);
    }

    public void onSeesawNotificationToggleChanged(View view) {
        updateField(mProductNotification);
    }

    public void onSmsNotificationToggleChanged(View view) {
        updateField(mSmsNotification);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After the first merge, returning to the screen (for example from the theme picker or a
        // child activity) only redraws from the session; otherwise a refresh runs with the
        // progress view shown.
        if (mHasRefreshDashboardInfo) {
            mProgressView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            configureViews();
        } else {
            updateDashboardInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is only set in the merge callback, so if the refresh had not merged when
        // stopped, the next onStart starts a new one.
        if(mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    /**
     * Opens the menu built in onCreateContextMenu, whose items are handled in
     * onContextItemSelected.
     */
    public void didTapProfilePicture(View view) {
        this.openContextMenu(view);
    }

    public void didTapChangePassword(View view) {
        // The dialog only receives this activity as context; nothing on this screen is refreshed
        // when it closes.
        new ChangePasswordDialog(this).show();
    }

    public void didTapRemoveChildren(View view) {
        // Opens the screen for removing children; its row is shown only when the server's
        // remove-children option is EDITABLE.
        startActivity(new Intent(this, RemoveChildrenActivity.class));
    }


    public void didTapManageArchivedClasses(View view) {
        startActivity(new Intent(this, ManageArchivedClassesActivity.class));
    }

    /**
     * Uses the activity's own intent factory; the row that leads here is visible only in teacher
     * sessions.
     */
    public void didTapManageSeesawPlus(View view) {
        startActivity(ManagePlusActivity.getIntent(this));
    }

    /**
     * Offers the three ParentNotificationSetting values as buttons, each labelled by
     * formatParentNotificationSetting; the label view passed to updateParentNotification selects
     * the email branch there.
     */
    public void didTapParentEmailNotification(View view) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("Email Notification");
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.ALL),
                button -> updateParentNotification(mParentEmailNotificationSetting, Person.ParentNotificationSetting.ALL));
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.DAILY),
                button -> updateParentNotification(mParentEmailNotificationSetting, Person.ParentNotificationSetting.DAILY));
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.NEVER),
                button -> updateParentNotification(mParentEmailNotificationSetting, Person.ParentNotificationSetting.NEVER));
        builder.show();
    }

    /**
     * Same three choices as the email dialog, but the push label view routes
     * updateParentNotification to the push branch.
     */
    public void didTapParentPushNotification(View view) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("Push Notification");
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.ALL),
                button -> updateParentNotification(mParentPushNotificationSetting, Person.ParentNotificationSetting.ALL));
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.DAILY),
                button -> updateParentNotification(mParentPushNotificationSetting, Person.ParentNotificationSetting.DAILY));
        builder.addButton(formatParentNotificationSetting(Person.ParentNotificationSetting.NEVER),
                button -> updateParentNotification(mParentPushNotificationSetting, Person.ParentNotificationSetting.NEVER));
        builder.show();
    }

    private void didTapEmail() {
        // The activity is both context and callback, so a successful change comes back through
        // didChangeEmail.
        new ChangeEmailDialog(this, this).show();
    }

    @Override
    public void didChangeEmail() {
        // The new address is read back from the session's Person instead of being passed in, so
        // the field shows whatever the Person now holds.
        Person person = Session.getInstance().getPerson();
        mEmailEditText.setText(person.email);
    }

    /**
     * Copies the session Person into every control and applies visibility rules. The order
     * matters: server options are applied first and the app-flavor checks after them, so the
     * flavor checks win for the notification areas.
     */
    private void configureViews() {
        Person person = Session.getInstance().getPerson();
        mFirstNameEditText.setText(person.firstName);
        mLastNameEditText.setText(person.lastName);
        mDisplayNameEditText.setText(person.getDisplayName());
        mEmailEditText.setText(person.email);
        mPhoneEditText.setText(person.mobileNumber);
        mEmailNotification.setChecked(person.emailNotificationEnabled);
        mPushNotification.setChecked(person.pushNotificationEnabled);
        mSmsNotification.setChecked(person.smsNotificationEnabled);
        mProductNotification.setChecked(person.marketingEmailsEnabled);

        // Archived classes are reachable only in teacher sessions; for any other session the row
        // is removed from layout.
        View manageArchivedClasses = findViewById(R.id.archived_classes_row);
        if (Session.getInstance().isTeacherSession()) {
            manageArchivedClasses.setVisibility(View.VISIBLE);
        } else {
            manageArchivedClasses.setVisibility(View.GONE);
        }

        // Configure rows based on the account settings options from the server.
        AccountSettingsConfigs accountSettingsConfigs =
                Session.getInstance().getUserInfo().accountSettingsConfigs;

        // Each field, the profile picture and the password button take their enabled and visible
        // state from one server option string each.
        updateViewToServerSettings(mFirstNameEditText, accountSettingsConfigs.firstNameOption);
        updateViewToServerSettings(mLastNameEditText, accountSettingsConfigs.lastNameOption);
        updateViewToServerSettings(mEmailEditText, accountSettingsConfigs.emailOption);
        updateViewToServerSettings(mDisplayNameEditText, accountSettingsConfigs.displayNameOption);
        updateViewToServerSettings(mPhoneEditText, accountSettingsConfigs.phoneOption);
        updateViewToServerSettings(mProfilePictureView, accountSettingsConfigs.iconOption);

        updateViewToServerSettings(findViewById(R.id.change_password_button), accountSettingsConfigs.passwordOption);

        View productUpdatesWrapperView = findViewById(R.id.product_updates_wrapper_view);
        View marketingRowView = findViewById(R.id.marketing_row);
        // Visibility is applied to the wrapper while the enabled state goes to the checkbox and
        // its row; HIDDEN leaves the enabled state as it was, and an option type outside these
        // cases changes nothing.
        switch (AccountSettingsConfigs.getOptionType(accountSettingsConfigs.productUpdatesOption)) {
            case EDITABLE:
                productUpdatesWrapperView.setVisibility(View.VISIBLE);
                mProductNotification.setEnabled(true);
                marketingRowView.setEnabled(true);
                break;

            case READ_ONLY:
                productUpdatesWrapperView.setVisibility(View.VISIBLE);
                mProductNotification.setEnabled(false);
                marketingRowView.setEnabled(false);
                break;

            case HIDDEN:
                productUpdatesWrapperView.setVisibility(View.GONE);
                break;
        }

        View emailNotificationsRow = findViewById(R.id.email_notifications_row);
        // The email notification row follows the same three-way rule as the form fields, applied
        // to both the checkbox and its row.
        switch (AccountSettingsConfigs.getOptionType(accountSettingsConfigs.emailNotificationOption)) {
            case EDITABLE:
                mEmailNotification.setEnabled(true);
                emailNotificationsRow.setEnabled(true);
                emailNotificationsRow.setVisibility(View.VISIBLE);
                break;

            case READ_ONLY:
                mEmailNotification.setEnabled(false);
                emailNotificationsRow.setEnabled(false);
                emailNotificationsRow.setVisibility(View.VISIBLE);
                break;

            case HIDDEN:
                emailNotificationsRow.setVisibility(View.GONE);
                break;
        }

        View pushNotificationRow = findViewById(R.id.push_notifications_row);
        // Same rule for the push notification checkbox and its row.
        switch (AccountSettingsConfigs.getOptionType(accountSettingsConfigs.pushNotificationOption)) {
            case EDITABLE:
                mPushNotification.setEnabled(true);
                pushNotificationRow.setEnabled(true);
                pushNotificationRow.setVisibility(View.VISIBLE);
                break;

            case READ_ONLY:
                mPushNotification.setEnabled(false);
                pushNotificationRow.setEnabled(false);
                pushNotificationRow.setVisibility(View.VISIBLE);
                break;

            case HIDDEN:
                pushNotificationRow.setVisibility(View.GONE);
                break;
        }

        View manageChildrenRow = findViewById(R.id.manage_children_row);
        // This row reads its option through getRemoveChildrenOption rather than getOptionType, and
        // only EDITABLE shows it.
        switch (accountSettingsConfigs.getRemoveChildrenOption()) {
            case EDITABLE:
                manageChildrenRow.setVisibility(View.VISIBLE);
                break;

            case READ_ONLY:
                // Read-only is treated as hidden for this row
            case HIDDEN:
                manageChildrenRow.setVisibility(View.GONE);
                break;
        }

        // The parent notification area is disabled, not hidden, for READ_ONLY.
        switch(AccountSettingsConfigs.getOptionType(accountSettingsConfigs.parentNotificationOption)) {

            case EDITABLE:
                mParentNotificationArea.setEnabled(true);
                mParentNotificationArea.setVisibility(View.VISIBLE);
                break;

            case READ_ONLY:
                mParentNotificationArea.setEnabled(false);
                mParentNotificationArea.setVisibility(View.VISIBLE);
                break;

            case HIDDEN:
                mParentNotificationArea.setVisibility(View.GONE);
                break;
        }

        // Runs after the server switch above, so the classroom app hides the parent area even when
        // the server marks it EDITABLE. An app that is neither flavor keeps both areas as set
        // above.
        if (AppConfig.getInstance().isClassroomApp()) {
            mParentNotificationArea.setVisibility(View.GONE);
            mParentDownloadArchivesLabel.setVisibility(View.GONE);
        } else if (AppConfig.getInstance().isFamilyApp()) {
            mClassroomNotificationArea.setVisibility(View.GONE);
            mParentDownloadArchivesLabel.setVisibility(View.VISIBLE);
        }

        // The Seesaw Plus row is shown only in teacher sessions.
        if (Session.getInstance().isTeacherSession()) {
            mSeesawPlusView.setVisibility(View.VISIBLE);
        } else {
            mSeesawPlusView.setVisibility(View.GONE);
        }

        // The labels show the human-readable form of the Person's current parent notification
        // settings.
        mParentEmailNotificationSetting.setText(formatParentNotificationSetting(person.getParentEmailNotificationSetting()));
        mParentPushNotificationSetting.setText(formatParentNotificationSetting(person.getParentPushNotificationSetting()));

        // Started last so the picture reflects the Person just read; the picture view's visibility
        // was already set from iconOption above.
        loadProfilePicture();
    }

    /**
     * Maps one server option string to a view state. Example: READ_ONLY leaves the view visible
     * but disabled, while HIDDEN sets GONE and leaves the enabled flag untouched; any other option
     * type changes nothing.
     */
    private void updateViewToServerSettings(View view, String serverSetting) {
        switch(AccountSettingsConfigs.getOptionType(serverSetting)) {

            case EDITABLE:
                view.setEnabled(true);
                view.setVisibility(View.VISIBLE);
                break;

            case READ_ONLY:
                view.setEnabled(false);
                view.setVisibility(View.VISIBLE);
                break;

            case HIDDEN:
                view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Converts a setting to the label used in the dialogs and the summary rows; a value outside
     * the three listed cases gives "Unknown", and a null argument throws NullPointerException at
     * the switch.
     */
    private String formatParentNotificationSetting(Person.ParentNotificationSetting p) {
        switch (p) {
            case ALL:
                return "All";
            case DAILY:
                return "Once per Day";
            case NEVER:
                return "Never";
            default:
                return "Unknown";
        }
    }

    /**
     * Any pending display on this view is cancelled first so an older load cannot replace the new
     * one; the rounded profile options come from ImageUtils.
     */
    private void loadProfilePicture() {
        DisplayImageOptions displayImageOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
        Person person = Session.getInstance().getPerson();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.cancelDisplayTask(mProfilePictureView);
        imageLoader.displayImage(person.profilePhotoUrl, mProfilePictureView, displayImageOptions);
    }

    /**
     * No result is requested; the theme label is refreshed through setThemeToUi.
     */
    private void launchThemePickerActivity() {
        Intent intent = new Intent(this, ThemePickerActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the soft keyboard using the window token of each of the five fields in turn, so it
     * closes whichever field opened it.
     */
    private void resignFirstResponder() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mFirstNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mLastNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mDisplayNameEditText.getWindowToken(), 0);
    }

    // Scrolls to the notification settings once, if the launching intent asked for it.
    private void scrollToRequiredAreaIfNecessary() {
        // Defaults to false when the extra is absent, so a plain launch never scrolls.
        boolean scrollToEI = getIntent().getBooleanExtra(SCROLL_TO_NOTIFICATIONS_SETTINGS, false);
        if (scrollToEI) {
            // Removing the extra makes the scroll happen once; later refreshes in this activity,
            // such as the one after a profile picture upload, do not scroll again.
            getIntent().removeExtra(SCROLL_TO_NOTIFICATIONS_SETTINGS);
            // The scroll is posted 100 ms later rather than run inline, after configureViews has
            // changed which views are visible. It stops 100 pixels above the area's top; for
            // example, an area whose top is 1200 scrolls to y 1100.
            new Handler().postDelayed(() -> {

                // Does nothing if the app is neither the classroom nor the family app
                if (AppConfig.getInstance().isClassroomApp()) {
                    mContentView.smoothScrollTo(0, mClassroomNotificationArea.getTop() - 100);
                } else if (AppConfig.getInstance().isFamilyApp()) {
                    mContentView.smoothScrollTo(0, mParentNotificationArea.getTop() - 100);
                }
            }, 100);
        }
    }

    private void startCameraActivity() {
        // The path is stored in the field before the camera starts so onActivityResult can decode
        // the file, even after the activity is recreated.
        mImageFilePath = CameraUtils.createJpegFileinCacheDirectory(this);
        CameraUtils.startCameraActivityForResult(this, mImageFilePath);
    }

    /**
     * Hides the content behind the progress view and keeps the returned handle so onStop can
     * cancel the request.
     */
    private void updateDashboardInfo() {
        mProgressView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        Session session = Session.getInstance();
        mApiCallback = session.refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
            }
            @Override
            public void sessionDidMergeDashboardInfo() {
                // The flag is set only here, after the session has merged fresh data, so onStart
                // can skip the network from now on.
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mHasRefreshDashboardInfo = true;

                configureViews();
                // Scrolling runs after configureViews so the notification areas already have their
                // final visibility.
                scrollToRequiredAreaIfNecessary();
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                // When the error dialog is dismissed the activity reports RESULT_CANCELED and goes
                // through onBackPressed, which also posts AccountSettingsDidChangeEvent.
                DialogUtils.showApiError(AccountSettingsActivity.this, error, volleyError -> {
                    setResult(RESULT_CANCELED);
                    onBackPressed();
                    return null;
                });
            }
        });
    }

    /**
     * Writes one edited value into the shared Person first, then sends it to the server; each
     * failure handler puts the old value back and synchronizes the session again. Text fields
     * return early when the text already equals the stored value, and so does the SMS toggle when
     * there is no phone number. Those early returns also skip the final synchronize.
     */
    private void updateField(View view) {
        final Person person = Session.getInstance().getPerson();

        if(view == mFirstNameEditText){
            if (mFirstNameEditText.getText().toString().equals(person.firstName)){
                return;
            }

            // The previous value is captured before the Person is changed so the failure callback
            // can restore it.
            final String original = person.firstName;
            person.firstName = mFirstNameEditText.getText().toString();
            // The first-name request ignores the response body; only failure has an effect.
            NetworkAdaptor.updateAccountSettings("first_name", person.firstName, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.firstName = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if(view == mLastNameEditText){
            if (mLastNameEditText.getText().toString().equals(person.lastName)){
                return;
            }

            final String original = person.lastName;
            person.lastName = mLastNameEditText.getText().toString();
            // Same optimistic pattern for the last name, sent under its own field key.
            NetworkAdaptor.updateAccountSettings("last_name", person.lastName, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.lastName = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }else if (view == mEmailEditText) {
            if(mEmailEditText.getText().toString().equals(person.email)){
                return;
            }

            final String original = person.email;
            person.email = mEmailEditText.getText().toString();
            // Same pattern for the email text; validateEditText has already reset blank or
            // malformed input, so this only runs for text that passed or was restored.
            NetworkAdaptor.updateAccountSettings("email", person.email, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.email = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);

                }
            });
        }
        else if (view == mDisplayNameEditText) {
            if(mDisplayNameEditText.getText().toString().equals(person.getDisplayName())){
                return;
            }

            // The display name goes through the Person's getter and setter rather than a field,
            // both for comparison and for restoring on failure.
            final String original = person.getDisplayName();
            person.setDisplayName(mDisplayNameEditText.getText().toString());
            NetworkAdaptor.updateAccountSettings("display_name", person.getDisplayName(), new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.setDisplayName(original);
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);

                }
            });
        }
        else if(view == mPhoneEditText){
            if(mPhoneEditText.getText().toString().equals(person.mobileNumber)){
                return;
            }

            final String original = person.mobileNumber;
            person.mobileNumber = mPhoneEditText.getText().toString();
            // When the new number is not accepted by hasPhoneNumber, SMS notifications are
            // switched off locally as well. Only the phone value is sent; no separate SMS request
            // is made here.
            if (!person.hasPhoneNumber()) {
                person.smsNotificationEnabled = false;
                mSmsNotification.setChecked(false);
            }

            NetworkAdaptor.updateAccountSettings("phone", person.mobileNumber, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.mobileNumber = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if(view == mEmailNotification){
            // The checkbox is set from the negated model value, not from the click, so it ends up
            // matching the new model value whatever the click did to it.
            mEmailNotification.setChecked(!person.emailNotificationEnabled);
            person.emailNotificationEnabled = !person.emailNotificationEnabled;

            // Boolean settings are sent as the strings "1" and "0".
            NetworkAdaptor.updateAccountSettings("email_notification_enabled", person.emailNotificationEnabled ? "1" : "0", new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    // The failure handler flips the model value back; the checkbox is left as set
                    // above.
                    person.emailNotificationEnabled = !person.emailNotificationEnabled;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if (view == mSmsNotification) {
            // Without a phone number nothing is changed or sent; the user only sees the
            // explanatory alert.
            if (!person.hasPhoneNumber()) {
                DialogUtils.showAlert(this,
                        getString(R.string.activity_account_settings_error_title),
                        getString(R.string.activity_account_settings_error_message));
                return;
            }

            mSmsNotification.setChecked(!person.smsNotificationEnabled);
            person.smsNotificationEnabled = !person.smsNotificationEnabled;
            NetworkAdaptor.updateAccountSettings("sms_notification_enabled", person.smsNotificationEnabled ? "1" : "0", new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.smsNotificationEnabled = !person.smsNotificationEnabled;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if(view == mProductNotification){
            // Marketing emails follow the same toggle pattern under their own server key.
            mProductNotification.setChecked(!person.marketingEmailsEnabled);
            person.marketingEmailsEnabled = !person.marketingEmailsEnabled;
            NetworkAdaptor.updateAccountSettings("marketing_emails_enabled", person.marketingEmailsEnabled ? "1" : "0", new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.marketingEmailsEnabled = !person.marketingEmailsEnabled;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if(view == mPushNotification){
            mPushNotification.setChecked(!person.pushNotificationEnabled);
            person.pushNotificationEnabled = !person.pushNotificationEnabled;

            // Push uses its own endpoint that takes the boolean directly, not the generic key and
            // "1"/"0" call.
            NetworkAdaptor.updatePushNotificationSetting(person.pushNotificationEnabled, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.pushNotificationEnabled = !person.pushNotificationEnabled;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        // Runs once the matching branch has started its request, or when no branch matched; early
        // returns above never reach it.
        Session.getInstance().synchronize();
    }

    /**
     * Stores the enum as its server string on the Person and updates the label at once, before the
     * server answers; a view other than the two labels changes nothing but still synchronizes the
     * session.
     */
    private void updateParentNotification(View view, Person.ParentNotificationSetting newVal){
        final Person person = Session.getInstance().getPerson();

        if(view == mParentEmailNotificationSetting){
            final String original = person.parentEmailNotificationSettingString;
            // The Person keeps the server string, not the enum; getParentNotificationServerString
            // does the conversion for both branches.
            person.parentEmailNotificationSettingString = Person.getParentNotificationServerString(newVal);
            mParentEmailNotificationSetting.setText(formatParentNotificationSetting(newVal));
            NetworkAdaptor.updateAccountSettings("parent_email_notification_setting", person.parentEmailNotificationSettingString, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.parentEmailNotificationSettingString = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }
        else if(view == mParentPushNotificationSetting){
            final String original = person.parentPushNotificationSettingString;
            // Same optimistic update for the push setting, with the original string captured for
            // the failure handler.
            person.parentPushNotificationSettingString = Person.getParentNotificationServerString(newVal);
            mParentPushNotificationSetting.setText(formatParentNotificationSetting(newVal));
            NetworkAdaptor.updateAccountSettings("parent_push_notification_setting", person.parentPushNotificationSettingString, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse resp) {
                    // Do nothing
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    person.parentPushNotificationSettingString = original;
                    Session.getInstance().synchronize();
                    DialogUtils.showApiError(AccountSettingsActivity.this, error);
                }
            });
        }

        // Synchronizes right after the optimistic change, and again in the failure handler once
        // the value has been restored.
        Session.getInstance().synchronize();
    }

    /**
     * Hides the content behind the progress view while PersonController uploads. On success it
     * shows a toast and runs a full dashboard refresh, which re-runs configureViews and reloads
     * the picture from the Person's updated data.
     */
    private void uploadProfilePicture(Bitmap bitmap){
        Session session = Session.getInstance();

        mProgressView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        PersonController.updateProfilePicture(this, session.getPerson(), bitmap, person -> {
            Toast.makeText(AccountSettingsActivity.this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
            updateDashboardInfo();
        });
    }

    /**
     * Resets a field to the stored value when its text is rejected, so the following updateField
     * finds no change and sends nothing.
     */
    private void validateEditText(TextView textView){
        Person person = Session.getInstance().getPerson();
        String text = textView.getText().toString();

        if(textView == mFirstNameEditText){
            if(!AccountUtils.isFirstNameValid(text)){
                textView.setText(person.firstName);
            }
        }
        else if(textView == mLastNameEditText){
            if(!AccountUtils.isFirstNameValid(text)){
                textView.setText(person.lastName);
            }
        }
        else if (textView == mEmailEditText) {
            // Blank email text is reverted silently; only non-blank text that fails the format
            // check shows an error before being reverted.
            if(!StringUtils.isNotEmptyOrBlank(text)){
                textView.setText(person.email);
            }
            else if (!AccountUtils.isEmailAddressValid(text)) {
                DialogUtils.showErrorMessage(this, getString(R.string.create_account_invalid_email));
                textView.setText(person.email);
            }
        }
        else if (textView == mDisplayNameEditText) {
            // An invalid display name is replaced by the Person's current display name.
            if (!AccountUtils.isDisplayNameValid(text)) {
                textView.setText(person.getDisplayName());
            }
        }
    }

    /**
     * Applies only to parent sessions, the same condition under which onCreate shows the theme row
     * and sets its click handler.
     */
    @Override
    protected void setThemeToUi () {
        if (Session.getInstance().isParentSession()) {
            AppTheme.updateThemeSettingBox(mThemeTextView);
        }
    }
}
