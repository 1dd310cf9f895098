/*
 * Lets the user build a new prompt or edit an existing one, keeping every edit in one draft Prompt
 * until preview. onCreate takes the draft from the launching intent or starts a blank one, binds
 * the text fields, attachment buttons, audio player and option rows, then fills them from the
 * draft. Dialogs and child activities report back through the implemented callbacks and
 * onActivityResult; each writes its choice into the draft and refreshes the matching row. Preview
 * checks the text against the session's limits, copies it into the draft and passes the draft, any
 * new audio and the delete-old-audio flag to the presenter; a successful save returns the saved
 * prompt to the caller with RESULT_OK.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.AudioDraftObject;
import seesaw.shadowpuppet.co.seesaw.model.AudioURLObject;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.SubjectCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagStudentCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AttachmentThumbnailView;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AudioInputDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptDatePickerDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderPromptDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.TagStudentCheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptOptionRowLayout;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * The checkable-list callback is shared by three dialogs (grade levels, subjects and student
 * tagging), so its handler tells them apart by row type. The presenter callbacks report library
 * loading, prompt saving and class reloading.
 */
public class CreateOrEditPromptActivity extends ToolbarBaseActivity implements AttachmentThumbnailView.ThumbnailCallback,
        QuickEditFolderPromptDialog.EditFolderPromptDialogCallback, CheckableListDialog.CheckableDialogCallback, CreateOrEditPromptPresenter.CreateOrEditPromptCallback, LoadClassDataPresenter.LoadClassDataCallback {

    /**
     * Extra key for a serializable Prompt to edit; an intent without it opens the screen in create
     * mode.
     */
    public static final String INTENT_EDIT_PROMPT = "INTENT_EDIT_PROMPT";
    public static final String RESULT_KEY_PROMPT = "RESULT_KEY_PROMPT";
    /**
     * Stored only when the schedule dialog exists, which is when the prompt is shared to a class.
     */
    public static final String RESULT_KEY_IS_SCHEDULED_IMMEDIATELY = "RESULT_KEY_IS_SCHEDULED_IMMEDIATELY";

    /**
     * The single object every control edits and every option row reads its text from; it is what
     * the presenter receives on preview.
     */
    private Prompt mDraftPrompt;
    private NestedScrollView mScrollView;
    private Button mPreviewButton;
    private EditText mPromptNameInput;
    private EditText mInstructionsInput;
    private EditText mTeacherNotesInput;
    private Button mAudioButton;
    private Button mExampleButton;
    private Button mTemplateButton;
    private AttachmentThumbnailView mExampleThumbnail;
    private AttachmentThumbnailView mTemplateThumbnail;
    private Button mMoreOptionsButton;
    private PromptOptionRowLayout mEditTaggedStudents;
    private PromptOptionRowLayout mEditScheduledDateRow;
    private PromptOptionRowLayout mEditFoldersRow;
    private PromptOptionRowLayout mEditSkillsRow;
    private PromptOptionRowLayout mEditGradeLevelsRow;
    private PromptOptionRowLayout mEditSubjectsRow;
    private AudioPlayerView mAudioInstructionsView;

    /**
     * Created in loadOptionRows only for prompts shared to a class and null otherwise, which
     * callers test before use.
     */
    private PromptDatePickerDialog mDatePickerDialog;
    private QuickEditFolderPromptDialog mQuickEditFolderPromptDialog;

    /**
     * Both presenters are released in onDestroy so they stop calling back into a finished
     * activity.
     */
    private CreateOrEditPromptPresenter mCreateOrEditPromptPresenter;
    private LoadClassDataPresenter mLoadClassDataPresenter;

    /**
     * Holds whichever loading dialog is current, the save spinner or the class-reload spinner;
     * each success and failure callback dismisses it, so it must be set before the presenter call
     * that leads to those callbacks.
     */
    private MaterialDialog mDismissDialog;

    /**
     * Audio recorded on this screen and not yet saved; null when nothing was recorded or the
     * recording was removed.
     */
    private AudioDraftObject mAudioDraftObject;
    /**
     * Set to true only when the user removes audio the draft already carried; the presenter
     * receives it so the stored audio can be dropped on save.
     */
    private boolean mShouldDeletePriorAudio;

    /**
     * Puts the prompt into the intent as a Serializable, so the screen edits its own deserialized
     * copy rather than the caller's object.
     */
    public static Intent getIntentForEditingPrompt(Context context, Prompt promptToEdit) {
        Intent intent = new Intent(context, CreateOrEditPromptActivity.class);
        intent.putExtra(INTENT_EDIT_PROMPT, promptToEdit);
        return intent;
    }

    @Override
    public void loadingLibraryInfoDidSucceed(PromptLibraryInfoResponse promptLibraryInfoResponse) {
        // The subjects row receives its click listener only after library info arrives, because
        // the dialog needs the full subject list from the response.
        mEditSubjectsRow.setEditOnClickListener(v -> {
            // Rows cover every library subject, with those already on the draft pre-checked; the
            // confirmed selection returns through didTapCheckableDialogRightButton.
            CheckableListDialog subjectsDialog = new CheckableListDialog(this, this, SubjectCheckableObject.getSubjectsAsCheckboxObjects(
                    promptLibraryInfoResponse.subjects.objects,
                    mDraftPrompt.getSubjectObjects()));

            subjectsDialog.setTitle(getString(R.string.subjects_dialog_title));
            subjectsDialog.show();
        });
    }

    @Override
    public void loadingLibraryInfoDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void savingPromptDidSucceed(Prompt createdPrompt) {
        // The loading dialog is dismissed before the result is set and the activity finishes.
        mDismissDialog.dismiss();

        handleDuplicateOrCreatePromptSuccess(createdPrompt);
    }

    @Override
    public void savingPromptDidFail(NetworkAdaptor.Error error) {
        mDismissDialog.dismiss();

        DialogUtils.showApiError(this, error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra means create mode; an edited prompt keeps its state, which
        // isCreatingPrompt and isSharedToClass later read.
        Intent intentToEdit = getIntent();
        if (intentToEdit.hasExtra(INTENT_EDIT_PROMPT)) {
            this.mDraftPrompt = ((Prompt) intentToEdit.getSerializableExtra(INTENT_EDIT_PROMPT));
        } else {
            // no prompt to edit, so start a new one
            this.mDraftPrompt = new Prompt();
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_create_or_edit_prompt);

        mCreateOrEditPromptPresenter = new CreateOrEditPromptPresenter(this);
        mLoadClassDataPresenter = new LoadClassDataPresenter(this);

        mScrollView = findViewById(R.id.create_new_prompt_scroll_view);
        // Returning false hides the keyboard but leaves the touch unconsumed, so the view still
        // scrolls.
        mScrollView.setOnTouchListener((v, event) -> {
            KeyboardUtils.hideKeyboard(CreateOrEditPromptActivity.this);
            return false;
        });

        mPreviewButton = findViewById(R.id.create_prompt_preview_button);
        mPromptNameInput = findViewById(R.id.create_new_prompt_name_input);
        // The watcher keeps the preview button enabled only while the name is non-empty.
        setupPromptNameTextChangeListener();

        mInstructionsInput = findViewById(R.id.create_new_prompt_instructions_input);
        // Both multi-line fields sit inside the NestedScrollView, so they are adjusted to scroll
        // their own text.
        EditTextUtils.makeEditTextScrollableInNestedScrollView(mInstructionsInput);

        mTeacherNotesInput = findViewById(R.id.create_new_prompt_teacher_notes_input);
        EditTextUtils.makeEditTextScrollableInNestedScrollView(mTeacherNotesInput);

        mAudioButton = findViewById(R.id.create_prompt_add_audio_button);
        loadBlueLeftDrawableForButton(mAudioButton, R.drawable.ic_voice_circle);

        mExampleButton = findViewById(R.id.create_prompt_add_example_button);
        loadBlueLeftDrawableForButton(mExampleButton, R.drawable.ic_add_linear);
        mTemplateButton = findViewById(R.id.create_prompt_add_template_button);
        loadBlueLeftDrawableForButton(mTemplateButton, R.drawable.ic_add_linear);
        setupAddExampleAndTemplateClickListeners();

        mMoreOptionsButton = findViewById(R.id.create_new_prompt_show_more_options_button);
        loadGrayRightDrawableForMoreOptions(R.drawable.ic_nav_arrow_right);
        setupMoreOptionsClickListener();

        mAudioInstructionsView = findViewById(R.id.create_prompt_audio_player);
        setupAudioInstructionRemoval();

        mEditTaggedStudents = findViewById(R.id.create_prompt_tag_students);
        mEditScheduledDateRow = findViewById(R.id.create_prompt_schedule);
        mEditFoldersRow = findViewById(R.id.create_prompt_option_folders);
        mEditSkillsRow = findViewById(R.id.create_prompt_option_skills);
        mEditGradeLevelsRow = findViewById(R.id.create_prompt_option_grade_levels);
        mEditSubjectsRow = findViewById(R.id.create_prompt_option_subjects);
        // Option rows render from the draft, so they need the draft chosen above; this also
        // creates the schedule dialog when the prompt is shared.
        loadOptionRows();

        mExampleThumbnail = findViewById(R.id.create_prompt_example_item_thumbnail);
        mTemplateThumbnail = findViewById(R.id.create_prompt_student_template_item_thumbnail);
        // The thumbnails must be found first because loading may show them; setting the name text
        // here fires the name watcher, so the preview button's state matches the loaded name.
        loadEditPromptIntoUI();

        // Loads asynchronously; until it succeeds the subjects row has no click listener.
        mCreateOrEditPromptPresenter.loadLibraryInfo();
        setupDismissButtonOnClick();
    }

    @Override
    protected void onDestroy() {
        mCreateOrEditPromptPresenter.onDestroy();
        mLoadClassDataPresenter.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the folder dialog is resized on rotation, and only while it is showing.
        if (mQuickEditFolderPromptDialog != null && mQuickEditFolderPromptDialog.isShowing()) {
            mQuickEditFolderPromptDialog.configureSize();
        }
    }

    private void handleDuplicateOrCreatePromptSuccess(Prompt prompt) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_KEY_PROMPT, prompt);

        // For prompts not shared to a class no schedule dialog exists, so the caller receives no
        // scheduled-immediately extra.
        if (mDatePickerDialog != null) {
            resultIntent.putExtra(RESULT_KEY_IS_SCHEDULED_IMMEDIATELY, mDatePickerDialog.isShareImmediate());
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The picker returns the new item under UPDATED_ITEM_KEY.
        if (requestCode == Constants.REQUEST_CODE_ADD_ITEM_FOR_EXAMPLE_IN_PROMPT
                && resultCode == Activity.RESULT_OK) {

            mDraftPrompt.exampleItem = (Item) intent.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            addExampleThumbnail();
        } else if (requestCode == Constants.REQUEST_CODE_ADD_ITEM_FOR_TEMPLATE_IN_PROMPT
                && resultCode == Activity.RESULT_OK) {

            mDraftPrompt.templateItem = (Item) intent.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            addTemplateThumbnail();
        } else if (requestCode == Constants.REQUEST_CODE_EDIT_ITEM &&
                resultCode == Activity.RESULT_OK) {

            // The item editor returns the updated item; it is matched by id against the example
            // first, then the template, and only the matching thumbnail reloads. The draft's item
            // fields are not replaced here.
            Item item = (Item) intent.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            if (mDraftPrompt.exampleItem != null && item.id().equals(mDraftPrompt.exampleItem.id())) {
                mExampleThumbnail.loadFromItem(item, this);
            } else if (mDraftPrompt.templateItem != null && item.id().equals(mDraftPrompt.templateItem.id())) {
                mTemplateThumbnail.loadFromItem(item, this);
            }
        } else if (requestCode == Constants.REQUEST_CODE_ASSIGN_SKILLS_FOR_PROMPT &&
                resultCode == Activity.RESULT_OK) {

            // Same key the skills row uses to send the draft; here it carries back the list of
            // chosen skill ids.
            ArrayList<String> updatedSkillIDs = intent.getStringArrayListExtra(
                    "CONSTANT_ASSIGN_SKILLS_PROMPT_TAG");
            // The draft's skills are rebuilt entirely from the returned ids, replacing the earlier
            // list.
            mDraftPrompt.skills.objects = SkillsResponse.Skill.getSkillsFromIds(updatedSkillIDs);
            mEditSkillsRow.updateChoiceText(mDraftPrompt);
        } else if (requestCode == Constants.REQUEST_CODE_PREVIEW_PROMPT &&
                resultCode == Activity.RESULT_OK) {

            // A confirmed preview closes this editor as well; other result codes from the preview
            // leave it open.
            finish();
        }
    }

    @Override
    protected String getToolbarCenterTitle() {
        // Create mode covers NEW and NOT_SET states; any other state shows the edit title.
        if (isCreatingPrompt()) {
            return getString(R.string.title_activity_create_new_prompt);
        } else {
            return getString(R.string.title_activity_edit_prompt);
        }
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    public void didTapAddPromptAudio(View view) {
        ViewUtils.dismissSoftKeyboard(view);

        // Each recording replaces any earlier unsaved one, and its format is recorded as m4a.
        final AudioInputDialog audioInputDialog = new AudioInputDialog(this);
        audioInputDialog.show();
        audioInputDialog.setHandler((file, duration) -> {
            showAudioView(file, duration);
            mAudioDraftObject = new AudioDraftObject(file, "m4a", duration);
        });
    }

    @Override
    public void didTapRemoveThumbnail(String itemId, AttachmentThumbnailView thumbnailView) {
        // The view is hidden first; for a non-null id the item is deleted on the server without a
        // callback, the matching add button reappears and the draft field is cleared.
        thumbnailView.setVisibility(View.GONE);

        if (itemId != null) {
            removeThumbnail(itemId);

            if (thumbnailView == mExampleThumbnail) {
                mExampleButton.setVisibility(View.VISIBLE);
                mDraftPrompt.exampleItem = null;
                // Padding depends on whether the example button is visible, so it is recomputed
                // after the button is shown again.
                updateInstructionsInputPadding();
            } else if (thumbnailView == mTemplateThumbnail) {
                mTemplateButton.setVisibility(View.VISIBLE);
                mDraftPrompt.templateItem = null;
            }
        }
    }

    @Override
    public void didTapThumbnail(Item item, AttachmentThumbnailView view) {
        ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, this, null);
    }

    public void didTapCancelPrompt(View view) {
        finish();
    }

    /**
     * Fields are copied into the draft only after validation passes, so a rejected attempt leaves
     * the draft's text as it was.
     */
    public void didTapPreviewPrompt(View view) {
        String promptTitle = mPromptNameInput.getText().toString();
        String instructions = mInstructionsInput.getText().toString();
        String teacherNotes = mTeacherNotesInput.getText().toString();

        if (validateTextInput(promptTitle, instructions, teacherNotes)) {
            mDraftPrompt.name = promptTitle;
            mDraftPrompt.text = instructions;
            mDraftPrompt.teacherNotes = teacherNotes;

            // Despite the preview name, this saves through the presenter; the result arrives in
            // savingPromptDidSucceed or savingPromptDidFail.
            createOrEditPrompt();
        }
    }

    @Override
    public void onEditFolderDialogDidUpdatePrompt(Prompt prompt, Set<Tag> tagsForPrompt) {
        // Only the folders row text is refreshed, from the prompt the dialog hands back.
        mEditFoldersRow.updateChoiceText(prompt);
    }

    private void addExampleThumbnail() {
        // The button is hidden before the padding update because the padding is chosen from that
        // button's visibility.
        mExampleButton.setVisibility(View.GONE);
        mExampleThumbnail.loadFromItem(mDraftPrompt.exampleItem, this);
        mExampleThumbnail.setVisibility(View.VISIBLE);
        updateInstructionsInputPadding();
    }

    private void addTemplateThumbnail() {
        mTemplateButton.setVisibility(View.GONE);
        mTemplateThumbnail.loadFromItem(mDraftPrompt.templateItem, this);
        mTemplateThumbnail.setVisibility(View.VISIBLE);
    }

    private void setupAddExampleAndTemplateClickListeners() {
        // Both buttons open the same attachment picker; only the request code differs, and
        // onActivityResult uses it to decide whether the item becomes the example or the template.
        mExampleButton.setOnClickListener(v ->
                startActivityForResult(
                        AttachmentUtils.getIntentForPromptItemAttachment(
                                CreateOrEditPromptActivity.this, mDraftPrompt),
                        Constants.REQUEST_CODE_ADD_ITEM_FOR_EXAMPLE_IN_PROMPT));

        mTemplateButton.setOnClickListener(v -> startActivityForResult(
                AttachmentUtils.getIntentForPromptItemAttachment(CreateOrEditPromptActivity.this,
                        mDraftPrompt), Constants.REQUEST_CODE_ADD_ITEM_FOR_TEMPLATE_IN_PROMPT));
    }

    private void setupMoreOptionsClickListener() {
        mMoreOptionsButton.setOnClickListener(view -> {
            final LinearLayout moreOptionsContainer = findViewById(R.id.create_new_prompt_more_options_container);

            // The container's current visibility is the toggle state; the arrow icon is swapped to
            // match.
            if (moreOptionsContainer.getVisibility() == View.VISIBLE) {
                loadGrayRightDrawableForMoreOptions(R.drawable.ic_arrow_right);
                moreOptionsContainer.setVisibility(View.GONE);
            } else {
                loadGrayRightDrawableForMoreOptions(R.drawable.ic_arrow_down);
                moreOptionsContainer.setVisibility(View.VISIBLE);
                // Posting waits until layout has measured the newly shown container, so the full
                // scroll reaches its rows.
                mScrollView.post(() -> {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                });
            }
        });
    }

    private void setupPromptNameTextChangeListener() {
        mPromptNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name disables preview, so validateTextInput's empty-name branch is a
                // second guard.
                if (StringUtils.isEmpty(mPromptNameInput.getText().toString())) {
                    mPreviewButton.setEnabled(false);
                } else {
                    mPreviewButton.setEnabled(true);
                }
            }
        });
    }

    private void setupDismissButtonOnClick() {
        setToolbarDismissButtonListener(v -> {
            ViewUtils.dismissSoftKeyboard(v);

            final MaterialDialog dialog = new MaterialDialog(CreateOrEditPromptActivity.this);

            dialog.setPositiveButton(getString(R.string.discard), ContextCompat.getColor(CreateOrEditPromptActivity.this, R.color.bright_red), v1 -> {
                dialog.dismiss();
                finish();
            });

            dialog.setNegativeButton(getString(R.string.cancel), v1 -> dialog.dismiss());

            // A new prompt with an empty name closes at once; a new prompt with a name asks first.
            // An edited prompt asks every time, without checking for changes.
            if (isCreatingPrompt()) {
                boolean unsavedChanges = !StringUtils.isEmpty(mPromptNameInput.getText());
                if (!unsavedChanges) {
                    finish();
                } else {
                    dialog.setTitle(getString(R.string.create_new_prompt_discard_new_activity));
                    dialog.show();
                }
            } else {
                dialog.setTitle(getString(R.string.create_new_prompt_discard_activity_changes));
                dialog.show();
            }
        });
    }

    private boolean validateTextInput(String promptTitle, String instructions, String teacherNotes) {
        // Limits come from the logged-in user's session info. Checks run in order (empty name,
        // long name, long instructions, long notes) and stop at the first failure with its error
        // dialog. For example, with a name limit of 100, a 101-character name shows the long-name
        // error and the instructions are never checked.
        ObjectCreationLimits objectCreationLimits = Session.getInstance().getUserInfo().objectCreationLimits;

        int promptNameCharacterLimit = objectCreationLimits.promptTeacherNameCharacterLimit;
        if (promptTitle.isEmpty()) {
            DialogUtils.showErrorMessage(this, getString(R.string.publish_prompt_no_name_error));
            return false;
        } else if (promptTitle.length() > promptNameCharacterLimit) {
            DialogUtils.showErrorMessage(this, getString(R.string.publish_prompt_long_name_error));
            return false;
        }

        int instructionCharacterLimit = objectCreationLimits.promptTeacherInstructionsCharacterLimit;
        // Length counts UTF-16 chars, so text exactly at the limit passes; empty instructions and
        // notes are allowed.
        if (instructions.length() > instructionCharacterLimit) {
            DialogUtils.showErrorMessage(this, getString(R.string.publish_prompt_long_instructions_error,
                    instructionCharacterLimit));
            return false;
        }

        int teacherNotesCharacterLimit = objectCreationLimits.promptTeacherNotesCharacterLimit;
        if (teacherNotes.length() > teacherNotesCharacterLimit) {
            DialogUtils.showErrorMessage(this, getString(R.string.publish_prompt_long_notes_error,
                    teacherNotesCharacterLimit));
            return false;
        }

        return true;
    }

    private void loadEditPromptIntoUI() {
        mPromptNameInput.setText(mDraftPrompt.name);
        mInstructionsInput.setText(mDraftPrompt.text);
        mTeacherNotesInput.setText(mDraftPrompt.teacherNotes);

        // Audio already saved with the prompt is played from its URL; newly recorded audio uses
        // the file overload instead.
        AudioURLObject audioObject = mDraftPrompt.getAudioURLObject();
        if (audioObject != null) {
            showAudioView(audioObject);
        }

        if (mDraftPrompt.exampleItem != null) {
            addExampleThumbnail();
        }

        if (mDraftPrompt.templateItem != null) {
            addTemplateThumbnail();
        }
    }

    private void loadOptionRows() {
        // Skills, grade levels and subjects rows are set up for every prompt; folders, student
        // tagging and scheduling only when the prompt is shared to a class.
        mEditSkillsRow.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.SKILLS);
        mEditGradeLevelsRow.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.GRADE_LEVELS);
        mEditSubjectsRow.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.SUBJECTS);

        mEditSkillsRow.setEditOnClickListener(v -> {
            Intent intent = new Intent(CreateOrEditPromptActivity.this, AssignSkillDialogActivity.class);
            // The whole draft travels under this key, and the chosen skill ids return under the
            // same key.
            intent.putExtra("CONSTANT_ASSIGN_SKILLS_PROMPT_TAG", mDraftPrompt);
            startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_SKILLS_FOR_PROMPT);
        });

        mEditGradeLevelsRow.setEditOnClickListener(v -> {
            // Rows are built from the draft's current grade levels; the confirmed choice returns
            // through didTapCheckableDialogRightButton.
            CheckableListDialog gradeDialog = new CheckableListDialog(this, this, GradeLevelCheckableObject.getGradeLevelsAsCheckboxObjects(mDraftPrompt.gradeLevels));
            gradeDialog.setTitle(R.string.dialog_grade_levels);
            gradeDialog.show();
        });

        if (isSharedToClass()) {
            mEditFoldersRow.setEditOnClickListener(v -> {
                mQuickEditFolderPromptDialog = new QuickEditFolderPromptDialog(this, mDraftPrompt, this);
                mQuickEditFolderPromptDialog.show();
            });

            mEditFoldersRow.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.FOLDERS);
            mEditFoldersRow.setVisibility(View.VISIBLE);
            findViewById(R.id.tag_folder_separator).setVisibility(View.VISIBLE);

            mEditTaggedStudents.setEditOnClickListener(v -> {
                Session session = Session.getInstance();

                // When the class's student list has not been loaded, it is fetched behind a
                // spinner and didLoadClass opens the picker; otherwise the picker opens at once.
                if (session.getClassObject().studentsListNotLoaded()) {
                    reloadClassStudents();
                } else {
                    showStudentsPickerDialog();
                }
            });

            mEditTaggedStudents.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.SHARE_WITH);
            mEditTaggedStudents.setVisibility(View.VISIBLE);
            findViewById(R.id.tag_students_separator).setVisibility(View.VISIBLE);

            // One dialog is built per screen and reused; its save listener is set again on each
            // tap, replacing the previous one.
            PromptDatePickerDialog datePickerDialog = new PromptDatePickerDialog(this, mDraftPrompt);
            mEditScheduledDateRow.setEditOnClickListener(v -> {
                // The field is assigned at the end of this block, before any tap can run this
                // listener, so it refers to the same dialog as the local variable.
                mDatePickerDialog.show();
                datePickerDialog.setSaveButtonListener(view1 -> {
                    // Sharing immediately clears the publish date; otherwise the chosen time in
                    // milliseconds is converted by DateTimeUtils and stored as a double.
                    if (datePickerDialog.isShareImmediate()) {
                        this.mDraftPrompt.publishDate = null;
                    } else {
                        Long timeInMillis = datePickerDialog.getShareDateInMillis();
                        mDraftPrompt.publishDate = (double) DateTimeUtils.convertTimeInMillisToEpoch(timeInMillis);
                    }

                    mEditScheduledDateRow.updateChoiceText(mDraftPrompt);
                    mDatePickerDialog.dismiss();
                });
            });
            mEditScheduledDateRow.setTextAndIcon(mDraftPrompt, PromptOptionRowLayout.OptionType.SHARE_WHEN);
            mEditScheduledDateRow.setVisibility(View.VISIBLE);
            findViewById(R.id.schedule_prompt_separator).setVisibility(View.VISIBLE);
            mDatePickerDialog = datePickerDialog;

        }
    }

    private void showStudentsPickerDialog() {
        // Rows come from the session's current class with the draft's existing assignees checked.
        List<TagStudentCheckableAdapter.StudentCheckableRowObject> rowObjectsForClass =
                TagStudentCheckableAdapter.getRowObjectsForClass(this,
                        Session.getInstance().getClassObject(),
                        mDraftPrompt);

        TagStudentCheckableListDialog studentListDialog =
                new TagStudentCheckableListDialog(this, this, rowObjectsForClass);

        studentListDialog.show();
    }

    private void loadGrayRightDrawableForMoreOptions(int res) {
        Drawable rightArrow = getResources().getDrawable(res);
        // The drawable comes from resources and is tinted gray before it is placed to the right of
        // the button text.
        DrawableCompat.setTint(rightArrow, getResources().getColor(R.color.text_gray));
        mMoreOptionsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);
    }

    private void updateInstructionsInputPadding() {
        // Bottom padding is 100dp while the example button is visible and 55dp once a thumbnail
        // replaces it; left, top and right padding are kept. For example, attaching an example
        // hides the button, so the padding drops to 55dp.
        int paddingDp = 55;

        if (mExampleButton.getVisibility() == View.VISIBLE) {
            paddingDp = 100;
        }

        mInstructionsInput.setPadding(mInstructionsInput.getPaddingLeft(), mInstructionsInput.getPaddingTop(),
                mInstructionsInput.getPaddingRight(), DimensionUtils.dpToPixels(CreateOrEditPromptActivity.this, paddingDp));
    }

    private void createOrEditPrompt() {
        // The spinner is stored in mDismissDialog so the save callbacks can dismiss it.
        mDismissDialog = DialogUtils.showLoadingDialog(this);
        mCreateOrEditPromptPresenter.createOrEditPrompt(mDraftPrompt, mAudioDraftObject, mShouldDeletePriorAudio);
    }

    @Override
    public void didTapCheckableDialogItem(CheckableRowObject rowObject) {

    }

    @Override
    public void didTapCheckableDialogRightButton(List<CheckableRowObject> checked) {
        // One handler serves three dialogs; the type of the first row decides which draft field
        // changes, so the list is taken to hold rows of one kind. A null or empty list changes
        // nothing.
        if (checked != null && !checked.isEmpty()) {
            CheckableRowObject row = checked.get(0);

            if (row instanceof GradeLevelCheckableObject) {
                mDraftPrompt.gradeLevels = PromptsUtils.getCheckedGradeLevels(checked);
                mEditGradeLevelsRow.updateChoiceText(mDraftPrompt);
            } else if (row instanceof SubjectCheckableObject) {
                mDraftPrompt.subjects.objects = PromptsUtils.getCheckedSubjects(checked);
                mEditSubjectsRow.updateChoiceText(mDraftPrompt);
            } else if (row instanceof TagStudentCheckableAdapter.StudentCheckableRowObject) {
                List<Person> assignees = PromptsUtils.getCheckedAssignees(checked);
                // An empty assignee list leaves the current assignees unchanged.
                if (assignees.size() != 0) {
                    mDraftPrompt.setAssignees(assignees);
                    // The entire-class flag is set when the count equals the class's student
                    // count; for a class of 24, checking 24 gives true and checking 23 gives
                    // false.
                    mDraftPrompt.assignedToEntireClass =
                            assignees.size() == Session.getInstance().getClassObject().getNumStudents(true);
                    mEditTaggedStudents.updateChoiceText(mDraftPrompt);
                }
            }
        }
    }

    private void showAudioView(File audioFile, long duration) {
        mAudioButton.setVisibility(View.GONE);
        AudioPlayerView audioPlayerView = findViewById(R.id.create_prompt_audio_player);
        audioPlayerView.setVisibility(View.VISIBLE);
        // Local recordings are played through the file's URI string.
        audioPlayerView.setup(duration, audioFile.toURI().toString());
    }

    private void showAudioView(AudioURLObject audioURLObject) {
        mAudioButton.setVisibility(View.GONE);
        AudioPlayerView audioPlayerView = findViewById(R.id.create_prompt_audio_player);
        audioPlayerView.setVisibility(View.VISIBLE);
        audioPlayerView.setup(audioURLObject.getDuration(), audioURLObject.getURL());
    }

    private void setupAudioInstructionRemoval() {
        // Removing audio discards any unsaved recording and, when the draft had stored audio,
        // marks it for deletion on save.
        mAudioInstructionsView.setDismissButtonOnClickListener(v -> {
            mAudioInstructionsView.setVisibility(View.GONE);
            mAudioButton.setVisibility(View.VISIBLE);

            mAudioDraftObject = null;

            if (mDraftPrompt.getAudioURLObject() != null) {
                mShouldDeletePriorAudio = true;
            }
        });
    }

    private boolean isSharedToClass() {
        Prompt.State state = mDraftPrompt.getState();
        // Only scheduled, archived and published prompts count as shared; these unlock the
        // folders, students and schedule rows.
        return state == Prompt.State.SCHEDULED ||
                state == Prompt.State.ARCHIVED ||
                state == Prompt.State.PUBLISHED;
    }

    private boolean isCreatingPrompt() {
        Prompt.State state = mDraftPrompt.getState();
        return state == Prompt.State.NEW || state == Prompt.State.NOT_SET;
    }

    private void removeThumbnail(String itemId) {
        // Deletes on the server without a callback, so the result is not reported back to this
        // screen.
        NetworkAdaptor.deleteItem(itemId, null);
    }

    private void reloadClassStudents() {
        // Reuses mDismissDialog, so the class-loading callbacks below dismiss this spinner.
        mDismissDialog = DialogUtils.showLoadingDialog(this);
        mLoadClassDataPresenter.loadClassList();
    }

    @Override
    public void didFailToReloadCurrentClass(NetworkAdaptor.Error error) {
        mDismissDialog.dismiss();
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void didLoadClass() {
        mDismissDialog.dismiss();
        // Runs after the class list has loaded, so the picker can build its rows from it.
        showStudentsPickerDialog();
    }

    private void loadBlueLeftDrawableForButton(Button button, int drawableRes) {
        // Tints the icon blue and places it to the left of the button's text.
        Drawable drawable = getResources().getDrawable(drawableRes);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.blue_button_color));
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
