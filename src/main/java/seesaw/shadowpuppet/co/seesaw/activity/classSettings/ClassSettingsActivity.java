/*
 * Shows and edits the settings of the class held in the Session singleton, writing each change
 * both to that class object and to the server. configureUI copies the class's fields into the
 * widgets; the toggle and text handlers then change the local field at once, send it through
 * NetworkAdaptor.updateClassSettings, and restore the old value if the request fails. Other
 * screens are opened from here, some for a result, and a result of RESULT_OK refreshes the widgets
 * through configureUI. The activity registers on the app event bus between onCreate and onDestroy
 * so settings and theme changes redraw the icon and widgets. When the screen is left, the edited
 * class is merged into the person's class list and a ClassSettingsDidChangeEvent is posted.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import com.readystatesoftware.viewbadger.BadgeView;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassIconPickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.SkillUtils;
import seesaw.shadowpuppet.co.seesaw.activity.ThemePickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogAppearanceActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectedBlogsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AddStudentsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.GreyPlusButton;

public class ClassSettingsActivity extends BaseActivity implements View.OnFocusChangeListener {

    private EditText mClassNameEditText;
    private TextView mStudentSignInModeDescriptionLabel;
    private TextView mStudentSignInModeLabel;
    private CheckBox mRequireApprovalCheckbox;
    private CheckBox mSaveToGalleryCheckBox;
    private TextView mVideoQualityTextView;
    private TextView mShowAddToFolderStepLabel;
    private CheckBox mStudentItemsVisibilityCheckBox;
    private CheckBox mItemEditingCheckBox;
    private CheckBox mSampleStudentEnabledCheckBox;
    private CheckBox mParentAccessCheckBox;
    private View mParentAccessArea;
    private CheckBox mEnabledBlogCheckBox;
    private View mBlogOptionsArea;
    private CheckBox mStudentsCanAddItemsToBlog;
    private TextView mThemeTextView;
    private ImageView mIconView;
    private RelativeLayout mIconContainer;
    private BadgeView mPendingParentApprovalBadgeView;
    private Spinner mGradeLevelSpinner;
    Spinner mSkillRatingSpinner;
    private RelativeLayout mSkillsRatingContainerView;

    /**
     * Set when a blog screen is opened or the blog toggle is used, whether or not anything was
     * changed there; it is kept across recreation through the saved instance state and read in
     * onBackPressed.
     */
    private boolean mBlogSettingsChanged;
    private boolean mConnectedBlogsChanged;

    private View mSampleStudentCheckBoxContainer;
    /**
     * Distinct request codes so onActivityResult can tell which launched screen returned; the
     * video quality code sits between the others, and no two are equal.
     */
    private static final int REQUEST_CHANGE_SIGN_IN_MODE = 105;
    private static final int REQUEST_SHOW_FOLDER_SELECTION_SETTINGS = 121;
    private static final int REQUEST_MANAGE_FOLDERS = 122;
    private static final int REQUEST_VIDEO_QUALITY_SETTINGS = 107;
    private static final int REQUEST_PARENT_ACCESS_INFO = 130;
    private static final int REQUEST_CREATE_BLOG = 134;

    /**
     * Posted on the event bus to say which kinds of class settings changed; each flag defaults to
     * false, so a receiver sees only the flags the poster set.
     */
    public static class ClassSettingsDidChangeEvent {

        public boolean signInModeChanged;
        public boolean blogSettingsChanged;
        public boolean connectedBlogsHaveChanged;
        public boolean studentAddedOrRemoved;
        public boolean studentMerged;
        public boolean blogHasCreated;
    }

    public void didTapManageTeachers(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, ManageTeachersActivity.class));
    }

    public void didTapManageStudents(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, ManageStudentsActivity.class));
    }

    public void didTapManageParents(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, ManageParentsActivity.class));
    }

    public void didTapManageSkills(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, ManageSkillsActivity.class));
    }

    public void didTapManageFolders(View view) {
        // Opened for a result because onActivityResult redraws the settings when the folders
        // screen reports a new tag.
        startActivityForResult(new Intent(ClassSettingsActivity.this, ManageFoldersActivity.class), REQUEST_MANAGE_FOLDERS);
    }

    public void didTapBlogAppearance(View view) {
        // The flag is set before the screen opens, so onBackPressed reports a blog change even if
        // nothing was edited there.
        mBlogSettingsChanged = true;
        startActivity(new Intent(ClassSettingsActivity.this, BlogAppearanceActivity.class));
    }

    public void didTapBlogSettings(View view) {
        mBlogSettingsChanged = true;
        startActivity(new Intent(ClassSettingsActivity.this, BlogSettingsActivity.class));
    }

    public void didTapConnectedBlogs(View view) {
        // Marks connected blogs as changed so the event posted on leaving carries
        // connectedBlogsHaveChanged.
        mConnectedBlogsChanged = true;
        startActivity(new Intent(ClassSettingsActivity.this, ConnectedBlogsActivity.class));
    }

    public void didTapInviteParents(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, InviteParentsActivity.class));
    }

    public void didTapParentsLikesCommentsSharing(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, ParentLikesCommentsAndSharing.class));
    }

    public void didTapPendingParentApprovals(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, PendingParentApprovalActivity.class));
    }

    public void didTapStudentLikesAndComments(View view) {
        startActivity(new Intent(ClassSettingsActivity.this, StudentLikesAndCommentsActivity.class));
    }

    public void didTapSignInMode(View view) {
        startActivityForResult(new Intent(ClassSettingsActivity.this, StudentSignInModeActivity.class), REQUEST_CHANGE_SIGN_IN_MODE);
    }

    public void didTapShowAddToFolderStep(View view) {
        startActivityForResult(new Intent(ClassSettingsActivity.this, AddToFolderSettingsActivity.class), REQUEST_SHOW_FOLDER_SELECTION_SETTINGS);
    }

    public void didTapVideoQuality(View view) {
        startActivityForResult(new Intent(ClassSettingsActivity.this, VideoQualitySettingsActivity.class), REQUEST_VIDEO_QUALITY_SETTINGS);
    }

    /**
     * Looks up the class blog by its blogId and, once it loads, shows a dialog titled with the
     * blog URL that offers to open it in a browser or copy it.
     */
    public void didTapVisitBlog(View view) {
        MCClass cls = Session.getInstance().getClassObject();

        // The loading dialog is dismissed in both callbacks, so it stays up only while the request
        // is in flight.
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(ClassSettingsActivity.this, "Loading...", null);

        NetworkAdaptor.APICallback<BlogResponse> callback = new NetworkAdaptor.APICallback<BlogResponse>() {

            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                DialogUtils.showApiError(ClassSettingsActivity.this, error);
            }

            @Override
            public void success(final BlogResponse blogResponse) {
                materialDialog.dismiss();
                AlertDialogBuilder builder = new AlertDialogBuilder(ClassSettingsActivity.this);
                builder.setTitle(blogResponse.blog.url);
                builder.addButton("Open in Browser", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) { Utils.openURL(ClassSettingsActivity.this, blogResponse.blog.url); }
                });
                builder.addButton("Copy Link", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The URL goes onto the system clipboard as plain text, and a toast
                        // confirms the copy.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Seesaw Blog URL", blogResponse.blog.url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ClassSettingsActivity.this, "Blog url has been copied to the clipboard.", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        };

        NetworkAdaptor.getBlogInfo(cls.blogId, callback);
    }

    /**
     * Asks for confirmation first; only the positive button sends the archive request, and only a
     * successful response removes the class locally.
     */
    public void didTapArchiveClass(final View v) {
        final MaterialDialog archiveDialog = new MaterialDialog(this);
        archiveDialog.setTitle(R.string.activity_class_settings_archive_class_title);
        archiveDialog.setMessage(R.string.activity_class_settings_archive_class_body);

        archiveDialog.setPositiveButton(R.string.activity_class_settings_archive_class_confirm, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                archiveDialog.dismiss();

                final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(ClassSettingsActivity.this, getString(R.string.activity_class_settings_archive_class_archiving), null);
                // The loading dialog cannot be dismissed by the user, so it stays until the
                // archive request either fails or succeeds.
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setCancellable(false);

                // The class id is read when the button is pressed, not when the dialog was built,
                // so it is the class active at confirmation.
                String classId = Session.getInstance().getClassObject().classId;

                NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    }

                    @Override
                    public void success(EmptyResponse response) {
                        loadingDialog.dismiss();
                        Toast.makeText(ClassSettingsActivity.this, getString(R.string.activity_class_settings_archive_class_archived), Toast.LENGTH_SHORT).show();
                        didDeleteOrArchiveClass();
                    }
                };

                NetworkAdaptor.archiveClass(classId, callback);
            }
        });
        archiveDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                archiveDialog.dismiss();
            }
        });

        archiveDialog.show();
    }

    /**
     * Drops the active class from the teacher's class list, points the feed at another class if
     * one remains, saves the session, asks the drawer to reload and closes this screen.
     */
    private void didDeleteOrArchiveClass() {
        MCClass clsToArchive = Session.getInstance().getClassObject();
        APIObjectList teachClasses = Session.getInstance().getPerson().teachClassList;

        // Removal happens before the size check, so a teacher with one class ends up with an empty
        // list and the feed filters are left unchanged.
        teachClasses.removeObject(clsToArchive);

        // Select a new class.
        if (teachClasses.size() > 0) {
            // The first class left in the list becomes the feed's class; for example, with classes
            // A, B and C and B archived, the feed resets to A.
            FeedFilters filters = Session.getInstance().getFeedFilters();
            filters.reset((MCClass) teachClasses.objects.get(0));
        }

        // The session is saved before the drawer reload event is posted, so the drawer rebuilds
        // from the updated class list.
        Session.getInstance().synchronize();

        // Update UI.
        AppConfig.getInstance().getEventBus().post(new ClassDrawerActivity.DrawerMenuShouldReloadEvent());

        // Back.
        finish();
        configBackAnimation();
    }

    /**
     * Results other than RESULT_OK are ignored, so backing out of any launched screen leaves the
     * widgets as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHANGE_SIGN_IN_MODE:
                case REQUEST_VIDEO_QUALITY_SETTINGS:
                case REQUEST_SHOW_FOLDER_SELECTION_SETTINGS:
                case REQUEST_PARENT_ACCESS_INFO:
                    configureUI();
                    break;
                case REQUEST_MANAGE_FOLDERS:
                    // The folders screen triggers a redraw only when it reports NEW_TAG_CREATED as
                    // true; a missing intent or extra counts as false.
                    if (data != null && data.getBooleanExtra("NEW_TAG_CREATED", false)) {
                        configureUI();
                    }
                    break;
                // After a blog is created, the settings-changed event with blogHasCreated is
                // posted and this screen is finished.
                case REQUEST_CREATE_BLOG:
                    ClassSettingsDidChangeEvent evt = new ClassSettingsDidChangeEvent();
                    evt.blogHasCreated = true;
                    AppConfig.getInstance().getEventBus().post(evt);
                    finish();
                    configureUI();
                    break;
            }
        }
    }

    /**
     * Maps the sign-in mode to its label; any constant not listed here gives an empty label.
     */
    private static String getSignInModeDescription(MCClass.SignInMode signInMode) {
        switch (signInMode) {
            case GOOGLE_OR_EMAIL:
                return "Email/Google";
            case CLASS_CODE:
                return "Shared Devices";
            case SINGLE_STUDENT:
                return "1:1 Devices";
        }

        return "";
    }

    /**
     * Each video setting is shown with its resolution, from 720p for HIGH down to 320p for LOW; a
     * constant not listed gives an empty label.
     */
    private static String getVideoSettingsDescription(MCClass.VideoSettings videoSettings) {
        switch (videoSettings) {
            case HIGH:
                return "HD / slowest upload (720p)";
            case MEDIUM:
                return "High quality / slower upload (480p)";
            case LOW:
                return "Medium quality / faster upload (320p)";
        }

        return "";
    }

    /**
     * Maps who sees the add-to-folder step to its label, with an empty label for any constant not
     * listed.
     */
    private static String getFolderSelectionModeDescription(MCClass.FolderSelectionMode mode) {
        switch(mode) {
            case TEACHER:
                return "Teacher";
            case TEACHERSTUDENT:
                return "Students & Teachers";
            case NEVER:
                return "Never";
        }

        return "";
    }

    /**
     * Finds every widget, wires the buttons and icon and theme pickers, restores the blog-change
     * flags, fills the widgets from the session class, and only then registers for bus events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_class_settings);
        setTitle(R.string.title_activity_class_settings);

        GreyPlusButton classJoinCodeButton = (GreyPlusButton) findViewById(R.id.class_code_button);
        classJoinCodeButton.setText(getString(R.string.plus_students_button));
        classJoinCodeButton.setOnClickListener(v -> {
            handleJoinCodeButtonClicked();
        });

        GreyPlusButton inviteFamiliesbutton = (GreyPlusButton) findViewById(R.id.invite_families_button);
        inviteFamiliesbutton.setText(getString(R.string.invite_families_button));
        inviteFamiliesbutton.setOnClickListener(v -> {
            handleInviteFamiliesClicked();
        });

        mClassNameEditText = (EditText) findViewById(R.id.class_name_edit_text);
        mStudentSignInModeDescriptionLabel = (TextView) findViewById(R.id.student_sign_in_mode_description);
        mStudentSignInModeLabel = (TextView) findViewById(R.id.student_sign_in_mode_label);
        mRequireApprovalCheckbox = (CheckBox) findViewById(R.id.new_items_require_approval_toggle);
        mSaveToGalleryCheckBox = (CheckBox) findViewById(R.id.save_to_gallery_toggle);
        mVideoQualityTextView = (TextView) findViewById(R.id.video_quality_label);
        mShowAddToFolderStepLabel = (TextView) findViewById(R.id.show_add_to_folder_step_label);
        mGradeLevelSpinner = (Spinner) findViewById(R.id.grade_level_spinner);
        mSkillRatingSpinner = (Spinner) findViewById(R.id.skill_scale_spinner);
        mSkillsRatingContainerView = (RelativeLayout) findViewById(R.id.skills_scale_rating_container);
        mStudentItemsVisibilityCheckBox = (CheckBox) findViewById(R.id.student_items_visibility_toggle);
        mItemEditingCheckBox = (CheckBox) findViewById(R.id.item_editing_toggle);
        mSampleStudentEnabledCheckBox = (CheckBox) findViewById(R.id.sample_student_toggle);
        mSampleStudentCheckBoxContainer = findViewById(R.id.sample_student_toggle_container);
        mParentAccessArea = findViewById(R.id.parent_access_area);
        mParentAccessCheckBox = (CheckBox) findViewById(R.id.enable_parent_access_toggle);
        mPendingParentApprovalBadgeView = (BadgeView) findViewById(R.id.pending_parent_approval_badge_view);
        mEnabledBlogCheckBox = (CheckBox) findViewById(R.id.enable_blog_toggle);
        mBlogOptionsArea = findViewById(R.id.blog_options_area);
        mStudentsCanAddItemsToBlog = (CheckBox) findViewById(R.id.students_can_add_items_to_blog_toggle);
        mThemeTextView = (TextView) findViewById(R.id.settings_theme);
        mThemeTextView.setOnClickListener(v -> launchThemePickerActivity());

        // The theme box and the class icon are filled here once, and again later when a theme or
        // settings change event arrives.
        AppTheme.updateThemeSettingBox(mThemeTextView);

        mIconView = (ImageView) findViewById(R.id.settings_icon);
        mIconContainer = (RelativeLayout) findViewById(R.id.settings_icon_container);
        mIconContainer.setOnClickListener(v -> launchClassIconPickerActivity());

        ImageUtils.setClassIconWithClass(mIconView, Session.getInstance().getClassObject());

        // Both flags default to false on a fresh start; after recreation they keep any blog change
        // made before, so it is still reported on leaving.
        if (savedInstanceState != null) {
            mBlogSettingsChanged = savedInstanceState.getBoolean("mBlogSettingsChanged", false);
            mConnectedBlogsChanged = savedInstanceState.getBoolean("mConnectedBlogsChanged", false);
        }

        // configureUI runs before the activity registers on the bus, so the widgets are filled
        // before any event handler can redraw them.
        configureUI();

        // Paired with the unregister in onDestroy; the subscriber methods below receive events
        // only between the two calls.
        AppConfig.getInstance().getEventBus().register(this);
    }

    private void handleJoinCodeButtonClicked() {
        Intent intent = AddStudentsUtils.getAddStudentsIntentForCurrentClass(this);
        startActivity(intent);
    }

    /**
     * With parent access on, the button goes straight to inviting parents; with it off, the user
     * is sent to the parent access information screen first.
     */
    private void handleInviteFamiliesClicked() {
        Intent intent;

        MCClass activeClass = Session.getInstance().getClassObject();
        if (activeClass.enableParentAccess == true) {
            intent = new Intent(ClassSettingsActivity.this, InviteParentsActivity.class);
        } else {
            intent = new Intent(ClassSettingsActivity.this, ParentAccessInfoActivity.class);
        }

        startActivity(intent);
    }

    private void launchThemePickerActivity() {
        Intent intent = new Intent(this, ThemePickerActivity.class);
        startActivity(intent);
    }

    private void launchClassIconPickerActivity() {
        Intent intent = new Intent(this, ClassIconPickerActivity.class);
        startActivity(intent);
    }

    /**
     * Unregistering before super.onDestroy stops bus events from reaching this activity after it
     * is gone.
     */
    @Override
    protected void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * This handler and handleEvent both subscribe to ClassSettingsDidChangeEvent, so one event
     * both reloads the class icon and refills the widgets.
     */
    @Subscribe
    public void handleClassSettingsChange(ClassSettingsDidChangeEvent event) {
        ImageUtils.setClassIconWithClass(mIconView, Session.getInstance().getClassObject());
    }

    @Subscribe
    public void handleEvent(ClassSettingsDidChangeEvent event) {
        configureUI();
    }

    /**
     * A theme change redraws the theme box and the class icon from the current session class.
     */
    @Subscribe
    public void handleThemeChange(AppTheme.ThemeChangeEvent event) {
        AppTheme.updateThemeSettingBox(mThemeTextView);
        ImageUtils.setClassIconWithClass(mIconView, Session.getInstance().getClassObject());
    }

    /**
     * The first back press while the class name has focus only ends editing, which saves the name;
     * a later press leaves the screen and reports what changed.
     */
    @Override
    public void onBackPressed() {
        // Clearing focus fires onFocusChange with hasFocus false, which calls updateField and
        // sends the new name before the keyboard is hidden.
        if (mClassNameEditText.hasFocus() == true) {
            mClassNameEditText.clearFocus();
            resignFirstResponder();
        } else {
            // The parent class handles the back press before the session class is merged and the
            // event posted.
            super.onBackPressed();

            MCClass activeClass = Session.getInstance().getClassObject();
            // The edited session class is merged into the copy of that class with the same id in
            // the teacher's class list, so the list shows the new settings; if no class matches,
            // nothing is merged.
            MCClass canonClass = Session.getInstance().getPerson().teachClassList.findObjectById(activeClass.id());
            if (canonClass != null) {
                canonClass.mergeClass(activeClass);
            }

            FeedFilters filters = Session.getInstance().getFeedFilters();

            // If the blog was turned off while the feed shows the blog, the feed is reset to the
            // class feed, and no settings-changed event is posted on that path.
            if (mBlogSettingsChanged == true && activeClass.blogEnabled == false && filters.isBlogFeed()) {
                // Switch to Class Feed.
                filters.reset(activeClass);
            } else {
                ClassSettingsDidChangeEvent evt = new ClassSettingsDidChangeEvent();
                evt.blogSettingsChanged = mBlogSettingsChanged;
                evt.connectedBlogsHaveChanged = mConnectedBlogsChanged;
                AppConfig.getInstance().getEventBus().post(evt);
            }
        }
    }

    /**
     * Fills every widget from the session class and sets up the listeners; it runs on create, on
     * RESULT_OK from launched screens, on settings-changed events and after the blog toggle.
     */
    private void configureUI() {
        MCClass clsObj = Session.getInstance().getClassObject();

        mClassNameEditText.setText(clsObj.name);
        mStudentSignInModeLabel.setText(getSignInModeDescription(clsObj.getSignInMode()));
        // The checkbox shows the inverse of the stored field: checked means new items need
        // approval, which is enableAutoApproval being false.
        mRequireApprovalCheckbox.setChecked(!clsObj.enableAutoApproval);
        mSaveToGalleryCheckBox.setChecked(clsObj.saveToGalleryEnabled);
        mVideoQualityTextView.setText(getVideoSettingsDescription(clsObj.getVideoSettings()));
        mShowAddToFolderStepLabel.setText(getFolderSelectionModeDescription(clsObj.getFolderSelectionMode()));

        // The name field hides the keyboard on its editor action, and this activity's
        // onFocusChange saves the name when the field loses focus.
        KeyboardUtils.AutoHideKeyboardEditorAction action = new KeyboardUtils.AutoHideKeyboardEditorAction();
        mClassNameEditText.setOnEditorActionListener(action);
        mClassNameEditText.setOnFocusChangeListener(this);

        mStudentItemsVisibilityCheckBox.setChecked(clsObj.approvedItemsVisibleToClass);
        mItemEditingCheckBox.setChecked(clsObj.studentEditingEnabled);

        // The sample student row is hidden unless the feature flag is on, and its checkbox is only
        // filled when the row is shown.
        boolean sampleStudentEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable_sample_student");
        mSampleStudentCheckBoxContainer.setVisibility(sampleStudentEnabled ? View.VISIBLE : View.GONE);
        if (sampleStudentEnabled == true) {
            mSampleStudentEnabledCheckBox.setChecked(clsObj.hasSampleStudent);
        }

        mStudentsCanAddItemsToBlog.setChecked(clsObj.canStudentBlog);

        // A new adapter is built on each call, so any earlier spinner selection is replaced before
        // the stored grade is looked up.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.grade_levels,R.layout.black_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGradeLevelSpinner.setAdapter(adapter);
        mGradeLevelSpinner.setPrompt(getString(R.string.class_settings_grade_level_prompt));

        String[] grade_levels = getResources().getStringArray(R.array.grade_levels);
        // The first entry equal to the stored grade is selected; if none matches, for example when
        // the grade was never set, the spinner keeps the position it chose when the adapter was
        // set.
        for (int i = 0; i < grade_levels.length; i++) {
            if (grade_levels[i].equals(clsObj.gradeLevel)) {
                mGradeLevelSpinner.setSelection(i);
                break;
            }
        }

        /* Set up grade level spinner listener */
        configureGradeLevelSpinner();

        /*
        * Setup Skill Rating Scale controls
        * - feature flag controlled
        */
        boolean showRatingScaleSetting = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("show-rating-scale-class-setting");
        // With the feature flag off, the rating scale row is hidden and its spinner gets no
        // adapter or listeners.
        if (showRatingScaleSetting == true) {
            configureSkillsRatingSpinner();
        } else {
            mSkillsRatingContainerView.setVisibility(View.GONE);
        }

        mStudentSignInModeDescriptionLabel.setTextColor(Color.BLACK);
        mStudentSignInModeLabel.setTextColor(Color.BLACK);

        // The parent access sub-options are shown only while parent access is on, and the blog
        // options only while the blog is on.
        mParentAccessCheckBox.setChecked(clsObj.enableParentAccess);
        mParentAccessArea.setVisibility(clsObj.enableParentAccess ? View.VISIBLE : View.GONE);

        mEnabledBlogCheckBox.setChecked(clsObj.blogEnabled);
        mBlogOptionsArea.setVisibility(clsObj.blogEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends each grade the user picks to the server and stores it on the class object right away,
     * ignoring the callback that only repeats the selection made in configureUI.
     */
    private void configureGradeLevelSpinner() {
        Session session = Session.getInstance();
        final MCClass classObject = session.getClassObject();
        // The selection is captured now, after configureUI has selected the stored grade, so the
        // first callback can be matched against it.
        final int initialPosition = mGradeLevelSpinner.getSelectedItemPosition();
        // A one-element array is used because the anonymous listener cannot assign a captured
        // local, and each call to this method starts with a fresh flag.
        final boolean[] isFirstCallback = {true};
        mGradeLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback after setup only reports the position set in configureUI.
                boolean isInitialSelection = isFirstCallback[0] && position == initialPosition;
                isFirstCallback[0] = false;
                if (isInitialSelection) {
                    return;
                }
                // The old grade is kept so a failed request can put it back; for example, a change
                // from "3" to "4" that fails leaves gradeLevel at "3" again.
                final String oldGradeLevelValue = classObject.gradeLevel;
                NetworkAdaptor.updateClassSettings(
                        classObject.classId,
                        "grade_level",
                        ClassSettingsActivity.this.mGradeLevelSpinner.getSelectedItem().toString(),
                        new NetworkAdaptor.APICallback<SingleClassResponse>() {
                            @Override
                            public void success(SingleClassResponse singleClassResponse) {
                            }

                            @Override
                            public void failure(NetworkAdaptor.Error error) {
                                // On failure the old grade is restored in memory and saved, but
                                // the spinner itself is not moved back here.
                                classObject.gradeLevel = oldGradeLevelValue;
                                DialogUtils.showApiError(ClassSettingsActivity.this, error);
                                session.synchronize();
                            }
                        }
                );
                // The class object takes the new grade once the request has been started, so the
                // app uses the new value while it is in flight.
                classObject.gradeLevel = ClassSettingsActivity.this.mGradeLevelSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
    }

    /**
     * Offers the skill rating scales in a spinner; changing the scale needs Plus and a
     * confirmation dialog, and the spinner position maps to a scale as position plus
     * MIN_SKILL_SCALE.
     */
    private void configureSkillsRatingSpinner() {
        final Session session = Session.getInstance();
        final MCClass classObject = session.getClassObject();
        List<String> arr = SkillListsResponse.getSkillRatingScales(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.black_spinner_item, arr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSkillRatingSpinner.setAdapter(adapter);
        mSkillRatingSpinner.setPrompt(getString(R.string.class_settings_skills_rating_scale));
        // The stored scale is turned back into a position, so a class at MIN_SKILL_SCALE selects
        // position 0 and one at MIN_SKILL_SCALE + 2 selects position 2.
        mSkillRatingSpinner.setSelection(classObject.skillsRatingScale - SkillListsResponse.MIN_SKILL_SCALE, false);
        // Touches are handled here instead of by the spinner: the dropdown opens only on finger-up
        // and only for Plus users, while everyone else gets the promo screen.
        mSkillRatingSpinner.setOnTouchListener((View v, MotionEvent event) -> {
            PlusInfo plusInfo = session.getPlusInfo();
            // performClick opens the dropdown directly, so the spinner need not handle the touch
            // for Plus users.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (plusInfo.isPlusEnabled()) {
                    mSkillRatingSpinner.performClick();
                    return false;
                } else {
                    Intent promoIntent = PlusPromoActivity.getIntentIfPromoAvailable(this,
                            PlusPromoActivity.DisplayContentType.SKILLS, plusInfo);
                    startActivity(promoIntent);
                }
            }
            // Every other touch event, and the finger-up of a user without Plus, is consumed, so
            // the spinner never opens by itself.
            return true;
        });


        // Runs when the user confirms a scale change: it reads the chosen position, converts it
        // back to a scale, and sends it as a string.
        final View.OnClickListener confirmRatingListener = (v) -> {
            // Position back to scale, for example position 1 becomes MIN_SKILL_SCALE + 1.
            int rating = mSkillRatingSpinner.getSelectedItemPosition() + SkillListsResponse.MIN_SKILL_SCALE;
            NetworkAdaptor.updateClassSettings(
                    classObject.classId,
                    "skills_rating_scale",
                    Integer.toString(rating),
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                        @Override
                        public void success(SingleClassResponse singleClassResponse) {
                            // Other screens are told the rating scale changed, and the scale and
                            // score colours are copied from the server's class into the session
                            // class.
                            AppConfig.getInstance().getEventBus().post(new SkillUtils.SkillRatingForClassDidChangeEvent());
                            MCClass responseClassObject = singleClassResponse.classObject;
                            classObject.skillsRatingScale = responseClassObject.skillsRatingScale;
                            classObject.scoreColors = responseClassObject.scoreColors;
                        }

                        @Override
                        public void failure(NetworkAdaptor.Error error) {

                            // The stored scale was not changed, so the spinner is put back on it
                            // and the error shown.
                            mSkillRatingSpinner.setSelection(classObject.skillsRatingScale - SkillListsResponse.MIN_SKILL_SCALE, false);
                            DialogUtils.showApiError(ClassSettingsActivity.this, error);
                        }
                    }
            );
        };

        // Cancelling moves the spinner back to the stored scale without sending anything.
        final View.OnClickListener cancelListener = (v) -> {
            mSkillRatingSpinner.setSelection(classObject.skillsRatingScale - SkillListsResponse.MIN_SKILL_SCALE, false);
        };

        // A selection different from the stored scale opens the confirm dialog, and the message
        // shows both the old and the new scale.
        mSkillRatingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int rating = mSkillRatingSpinner.getSelectedItemPosition() + SkillListsResponse.MIN_SKILL_SCALE;
                // After a cancel or a failed request the spinner is reset to the stored scale, so
                // any callback from that reset sees an equal rating and does not reopen the
                // dialog.
                if (rating != classObject.skillsRatingScale) {
                    DialogUtils.showDialog(
                            ClassSettingsActivity.this,
                            getString(R.string.skills_rating_dialog_title),
                            getString(R.string.skills_rating_dialog_message, classObject.skillsRatingScale, rating),
                            confirmRatingListener,
                            cancelListener,
                            false
                    );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
    }

    /**
     * These toggle handlers hand their checkbox to updateField, which inverts the box before
     * reading it, so they expect the box still to show the stored value when called.
     */
    public void onSampleStudentToggleChanged(View v) {
        updateField(mSampleStudentEnabledCheckBox);
    }

    public void onNewItemsRequireApprovalToggleChanged(View v) {
        updateField(mRequireApprovalCheckbox);
    }

    public void onSaveToGalleryToggleChanged(View v) {
        updateField(mSaveToGalleryCheckBox);
    }

    public void onStudentsCanAddApprovedItemsToBlogToggleChanged(View v) {
        updateField(mStudentsCanAddItemsToBlog);
    }

    /**
     * Changing item visibility takes effect only after the warning is confirmed; cancelling leaves
     * the box and the class unchanged.
     */
    public void onStudentItemsVisibilityToggleChanged(final View v) {
        final MaterialDialog alertDialog = new MaterialDialog(this);
        alertDialog.setTitle("Warning!");
        alertDialog.setMessage("Changing this setting will sign out all student devices. " +
                "Students should sign out now and sign back in so they do not lose work.");
        alertDialog.setPositiveButton("Confirm Change", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                updateField(mStudentItemsVisibilityCheckBox);
            }
        });
        alertDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void onItemEditingToggleChanged(View v) {
        updateField(mItemEditingCheckBox);
    }

    /**
     * Turning parent access off goes through a warning dialog; turning it on opens the information
     * screen for a result, and RESULT_OK refreshes the widgets.
     */
    public void onEnableParentAccessToggleChanged(View v) {
        MCClass clsObj = Session.getInstance().getClassObject();
        // The stored flag, not the checkbox, decides which path is taken.
        if (clsObj.enableParentAccess) {
            final MaterialDialog alertDialog = new MaterialDialog(this);
            alertDialog.setTitle("Warning!");
            alertDialog.setMessage("All parents who are currently subscribed will no longer see work in their child's journal. " +
                    "Are you sure you want to disable parent access?");
            alertDialog.setPositiveButton("Disable Parent Access", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    performParentAccessToggleChange();
                }
            });
            alertDialog.setNegativeButton("Cancel", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            Intent intent = new Intent(ClassSettingsActivity.this, ParentAccessInfoActivity.class);
            startActivityForResult(intent, REQUEST_PARENT_ACCESS_INFO);
        }
    }

    /**
     * A class with no blog yet goes to blog creation instead of being toggled; otherwise the blog
     * is switched with a warning before it is disabled.
     */
    public void onEnableBlogToggleChanged(View v) {
        MCClass classObject = Session.getInstance().getClassObject();

        // The create screen is opened for a result, and on RESULT_OK onActivityResult posts a
        // blogHasCreated event and finishes this screen.
        if (classObject.getClassBlogStatus() == MCClass.ClassBlogStatus.MISSING) {
            Intent intent = new Intent(ClassSettingsActivity.this, CreateBlogIntroActivity.class);
            startActivityForResult(intent, REQUEST_CREATE_BLOG);
        } else {

            // The box is read before updateField inverts it, so checked here means the blog is on
            // now and the user is turning it off.
            if (mEnabledBlogCheckBox.isChecked()) {
                final MaterialDialog alertDialog = new MaterialDialog(this);
                alertDialog.setTitle("Disable Blog?");
                alertDialog.setMessage("Your blog will no longer be accessible on the internet.");
                alertDialog.setPositiveButton("Disable", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        updateField(mEnabledBlogCheckBox);
                        configureUI();
                    }
                });
                alertDialog.setNegativeButton("Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                updateField(mEnabledBlogCheckBox);
                configureUI();
            }
        }
    }

    /**
     * Sends the parent access change, then shows or hides the parent options from the flag
     * updateField has just set on the class.
     */
    private void performParentAccessToggleChange() {
        MCClass clsObj = Session.getInstance().getClassObject();
        updateField(mParentAccessCheckBox);

        if (clsObj.enableParentAccess) {
            mParentAccessArea.setVisibility(View.VISIBLE);
        } else {
            mParentAccessArea.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard using the name field's window token; the field's focus is cleared
     * separately by the caller.
     */
    private void resignFirstResponder() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mClassNameEditText.getWindowToken(), 0);
    }

    /**
     * Only a loss of focus saves; gaining focus does nothing.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus == false) { updateField(view); }
    }

    /**
     * Decides whether the field holds a new value to save: an empty field is refilled with the
     * stored text and gives false, otherwise it gives true only when the text differs. For
     * example, with the stored name "Art", an empty field is reset to "Art", "Art" gives false and
     * "Art 2" gives true.
     */
    private boolean shouldUpdateEditText(EditText editText, String text) {
        if (StringUtils.isEmpty(editText.getText())) {
            editText.setText(text);
            return false;
        } else {
            return editText.getText().toString().equals(text) == false;
        }
    }

    /**
     * Writes one setting to the session class at once, sends it to the server, and on failure puts
     * back the old value and saves again; which setting is chosen by comparing the view with each
     * field.
     */
    private void updateField(View field) {
        MCClass clsObj = Session.getInstance().getClassObject();
        if (field == mClassNameEditText) {
            final String oldvalue = Session.getInstance().getClassObject().name;
            // The request is sent only when the name really changed, and the old name is kept for
            // a failed request to restore.
            if (shouldUpdateEditText(mClassNameEditText, oldvalue)) {
                NetworkAdaptor.updateClassSettings(clsObj.classId, "class_name", mClassNameEditText.getText().toString(),
                        new NetworkAdaptor.APICallback<SingleClassResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        clsObj.name = oldvalue;
                        DialogUtils.showApiError(ClassSettingsActivity.this, error);
                        Session.getInstance().synchronize();
                    }

                    @Override
                    public void success(SingleClassResponse singleClassResponse) {}
                });
                // The new name is stored on the class once the request has been started.
                clsObj.name = mClassNameEditText.getText().toString();
            }
        } else if (field == mRequireApprovalCheckbox) {
            // The box is inverted first and the new value is read from it, so the handler must be
            // called while the box still shows the stored value. For example, with auto-approval
            // on the box is unchecked; inverting checks it and stores enableAutoApproval as false,
            // which is sent as "0".
            mRequireApprovalCheckbox.setChecked(!mRequireApprovalCheckbox.isChecked());
            final boolean oldvalue = Session.getInstance().getClassObject().enableAutoApproval;
            clsObj.enableAutoApproval = !mRequireApprovalCheckbox.isChecked();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "enable_auto_approval", clsObj.enableAutoApproval ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.enableAutoApproval = oldvalue;
                    mRequireApprovalCheckbox.setChecked(!oldvalue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        } else if (field == mSaveToGalleryCheckBox) {
            // Same pattern as above without the inversion of meaning: the checked state is the
            // stored value and is sent as "1" or "0".
            mSaveToGalleryCheckBox.setChecked(!mSaveToGalleryCheckBox.isChecked());
            final boolean oldvalue = Session.getInstance().getClassObject().saveToGalleryEnabled;
            clsObj.saveToGalleryEnabled = mSaveToGalleryCheckBox.isChecked();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "save_to_camera_roll_enabled", clsObj.saveToGalleryEnabled ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.saveToGalleryEnabled = oldvalue;
                    mSaveToGalleryCheckBox.setChecked(oldvalue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        } else if (field == mStudentItemsVisibilityCheckBox) {
            mStudentItemsVisibilityCheckBox.setChecked(!mStudentItemsVisibilityCheckBox.isChecked());
            final boolean oldvalue = Session.getInstance().getClassObject().approvedItemsVisibleToClass;
            clsObj.approvedItemsVisibleToClass = mStudentItemsVisibilityCheckBox.isChecked();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "approved_items_visible_to_class",
                    clsObj.approvedItemsVisibleToClass ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.approvedItemsVisibleToClass = oldvalue;
                    mStudentItemsVisibilityCheckBox.setChecked(oldvalue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        }else if (field == mItemEditingCheckBox) {
            mItemEditingCheckBox.setChecked(!mItemEditingCheckBox.isChecked());
            final boolean oldValue = Session.getInstance().getClassObject().studentEditingEnabled;
            clsObj.studentEditingEnabled = mItemEditingCheckBox.isChecked();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "student_editing_enabled",
                    clsObj.studentEditingEnabled ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.studentEditingEnabled = oldValue;
                    mItemEditingCheckBox.setChecked(oldValue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        }else if (field == mParentAccessCheckBox) {
            mParentAccessCheckBox.setChecked(!mParentAccessCheckBox.isChecked());
            final boolean oldValue = Session.getInstance().getClassObject().enableParentAccess;
            clsObj.enableParentAccess = mParentAccessCheckBox.isChecked();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "parent_access",
                    clsObj.enableParentAccess ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.enableParentAccess = oldValue;
                    mParentAccessCheckBox.setChecked(oldValue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        }else if (field == mEnabledBlogCheckBox) {
            // The blog toggle also sets mBlogSettingsChanged, so leaving the screen reports a blog
            // change or resets a blog feed.
            mEnabledBlogCheckBox.setChecked(!mEnabledBlogCheckBox.isChecked());
            final boolean oldValue = Session.getInstance().getClassObject().blogEnabled;
            clsObj.blogEnabled = mEnabledBlogCheckBox.isChecked();
            mBlogSettingsChanged = true;
            NetworkAdaptor.updateClassSettings(clsObj.classId, "blog_enabled",
                    clsObj.blogEnabled ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.blogEnabled = oldValue;
                    mEnabledBlogCheckBox.setChecked(oldValue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        }else if (field == mStudentsCanAddItemsToBlog) {
            // For this toggle the session is saved straight after the local change, before the
            // request is sent.
            mStudentsCanAddItemsToBlog.setChecked(!mStudentsCanAddItemsToBlog.isChecked());
            final boolean oldValue = Session.getInstance().getClassObject().canStudentBlog;
            clsObj.canStudentBlog = mStudentsCanAddItemsToBlog.isChecked();
            Session.getInstance().synchronize();
            NetworkAdaptor.updateClassSettings(clsObj.classId, "can_student_blog",
                    clsObj.canStudentBlog ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void failure(NetworkAdaptor.Error error) {
                    clsObj.canStudentBlog = oldValue;
                    mStudentsCanAddItemsToBlog.setChecked(oldValue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                    Session.getInstance().synchronize();
                }

                @Override
                public void success(SingleClassResponse singleClassResponse) {}
            });
        } else if (field == mSampleStudentEnabledCheckBox) {
            // The sample student is the only setting not changed on the class in advance; the
            // class is updated from the server's reply instead.
            mSampleStudentEnabledCheckBox.setChecked(!mSampleStudentEnabledCheckBox.isChecked());
            final boolean oldValue = clsObj.hasSampleStudent;
            NetworkAdaptor.updateClassSettings(clsObj.classId, "sample_student_enabled",
                    mSampleStudentEnabledCheckBox.isChecked() ? "1" : "0",
                    new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void success(SingleClassResponse result) {
                    // The server's class is merged into the session class and saved, then an event
                    // says students were added or removed.
                    clsObj.mergeClass(result.classObject);
                    Session.getInstance().synchronize();

                    ClassSettingsDidChangeEvent evt = new ClassSettingsDidChangeEvent();
                    evt.studentAddedOrRemoved = true;
                    AppConfig.getInstance().getEventBus().post(evt);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    // On failure only the checkbox goes back, since the class object was never
                    // changed.
                    mSampleStudentEnabledCheckBox.setChecked(oldValue);
                    DialogUtils.showApiError(ClassSettingsActivity.this, error);
                }
            });
        }
        // Runs for every branch, including a name with nothing to send, so the optimistic local
        // change is saved at once.
        Session.getInstance().synchronize();
    }

    /**
     * The pending parent approval badge is refreshed on each resume, so approvals handled on
     * another screen update the count shown here.
     */
    @Override
    public void onResume() {
        super.onResume();

        MCClass classObj = Session.getInstance().getClassObject();

        // A count above zero shows the badge with that number; zero or less hides it.
        int pendingParentApprovalCount = ClassNotificationCountManager.getInstance().badgeCountForPendingParentApproval(classObj.classId);

        if (pendingParentApprovalCount > 0) {
            mPendingParentApprovalBadgeView.setText(String.valueOf(pendingParentApprovalCount));
            mPendingParentApprovalBadgeView.setVisibility(View.VISIBLE);
        } else {
            mPendingParentApprovalBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the blog-change flags through recreation, where onCreate reads them back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mBlogSettingsChanged", mBlogSettingsChanged);
        outState.putBoolean("mConnectedBlogsChanged", mConnectedBlogsChanged);
    }
}
