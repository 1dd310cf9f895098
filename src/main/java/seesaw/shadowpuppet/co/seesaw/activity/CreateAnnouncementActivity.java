/*
 * Lets a teacher write an announcement, optionally attach a draft item, choose an audience from a
 * four-entry picker and send it to the server for the session's current class. The audience is an
 * AnnouncementData value, taken from the launching intent or from the picker. Its index selects
 * the label in mAnnouncements and its type string goes into the request. Tapping the toolbar check
 * runs createAnnouncementConfirmation, which checks the content and the class's student and family
 * counts, then shows a confirmation dialog whose Send button calls sendCreateAnnouncementRequest.
 * mDraftAttachment is shared by the attachment callbacks, the send path and onDestroy, which
 * deletes the draft unless a send succeeded.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.CreateAnnouncementResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassAnnouncementManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AttachmentThumbnailView;

public class CreateAnnouncementActivity extends ToolbarBaseActivity {

    private static final String LOG_TAG = CreateAnnouncementActivity.class.getSimpleName();
    /**
     * Intent extra key whose value must be a serialized AnnouncementData; when the extra is absent
     * the screen starts at NO_SELECTION.
     */
    public static final String INTENT_CREATE_ANNOUNCEMENT_TYPE = "INTENT_CREATE_ANNOUNCEMENT_TYPE";

    /**
     * Kept so onDestroy can cancel it and so createAnnouncementConfirmation can ignore taps while
     * a send is pending; the failure path cancels it, which lets the user retry.
     */
    private NetworkAdaptor.APICallback<CreateAnnouncementResponse> mCreateAnnouncementAPICallback;
    /**
     * Replaced on every reloadClassInfo call and cancelled in onDestroy, so a late response cannot
     * rebuild the labels of a destroyed activity.
     */
    private NetworkAdaptor.APICallback<MCClass> mReloadClassInfoCallback;

    private RelativeLayout mAnnouncementTypeContainer;
    private TextView mAnnouncementTypeTextView;
    private EditText mAnnouncementTextBox;
    private NumberPicker mAnnouncementPicker;
    private Button mAddAttachmentButton;
    private AttachmentThumbnailView mAttachmentThumbnailView;
    /**
     * Rebuilt each time the header is tapped, so every picker dialog starts from the latest labels
     * and the current selection.
     */
    private AlertDialog.Builder mAnnouncementPickerDialog;
    private AnnouncementData mAnnouncementData;
    /**
     * Picker labels in AnnouncementData index order (0 prompt, 1 students, 2 families, 3 both), so
     * mAnnouncementData.getIndex() can index straight into this array; rebuilt after a class
     * reload.
     */
    private String[] mAnnouncements;
    /**
     * Draft item returned by the compose or edit screen; non-null means a thumbnail is shown and
     * its id is sent with the announcement.
     */
    private Item mDraftAttachment;

    /**
     * Audience choices; each index equals the enum's declaration position and the matching
     * mAnnouncements slot, and the type string is what sendCreateAnnouncementRequest sends, e.g.
     * "class::family" for both audiences.
     */
    public enum AnnouncementData {
        NO_SELECTION(0, ""),
        CLASS_ANNOUNCEMENT(1, "class"),
        FAMILY_ANNOUNCEMENT(2, "family"),
        CLASS_AND_FAMILY_ANNOUNCEMENT(3, "class::family");


        private int mIndex;
        private String mType;

        AnnouncementData(int index, String announcementType) {
            mIndex = index;
            mType = announcementType;
        }

        /**
         * Relies on index equalling the position in values(): 2 returns FAMILY_ANNOUNCEMENT, and
         * anything outside 0..3 throws ArrayIndexOutOfBoundsException.
         */
        public static AnnouncementData getAnnouncementDataByIndex(int index) {
            return AnnouncementData.values()[index];
        }

        public int getIndex() {
            return mIndex;
        }
        public String getType() {
            return mType;
        }
    }

    /* Event models */
    public static class AnnouncementCreatedEvent {

        public AnnouncementCreatedEvent() {}
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_create_announcement);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results from the compose and edit screens are handled; any other request
        // code or a cancelled result leaves the current attachment as it is, and data is assumed
        // non-null once RESULT_OK arrives.
        if ((requestCode == Constants.REQUEST_CODE_COMPOSE_ITEM ||
                requestCode == Constants.REQUEST_CODE_EDIT_ITEM) && resultCode == RESULT_OK) {
            mDraftAttachment = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            mAddAttachmentButton.setVisibility(View.GONE);
            // Pan mode is used while the thumbnail is shown, and resize mode is restored when it
            // is removed.
            KeyboardUtils.setInputMode(this, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            setAttachmentThumbnailVisible(true);

            // The thumbnail callbacks let the user remove the draft after a confirmation dialog or
            // tap it to reopen the item in EDIT mode.
            mAttachmentThumbnailView.loadFromItem(
                mDraftAttachment,
                 new AttachmentThumbnailView.ThumbnailCallback() {
                     @Override
                     public void didTapRemoveThumbnail(
                         String itemId,
                         AttachmentThumbnailView attachmentThumbnailView
                     ) {
                         AttachmentUtils.showDeleteAttachmentDialog(
                             CreateAnnouncementActivity.this,
                             new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     // Hide the attachment thumbnail and show the Add button when the user confirms.
                                     mAddAttachmentButton.setVisibility(View.VISIBLE);
                                     mAttachmentThumbnailView.resetView();
                                     setAttachmentThumbnailVisible(false);
                                     KeyboardUtils.setInputMode(CreateAnnouncementActivity.this, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                                     // Delete the draft item proactively.
                                     ItemUtils.deleteItem(mDraftAttachment.itemId);
                                     // Cleared after the delete so onDestroy does not delete the
                                     // same item again and the send path goes back to sending no
                                     // attachment.
                                     mDraftAttachment = null;
                                 }
                             }
                         );
                     }

                     @Override
                     public void didTapThumbnail(
                             Item item,
                             AttachmentThumbnailView attachmentThumbnailView) {
                         ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, CreateAnnouncementActivity.this, null);
                     }
                });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_announcement);

        // Built before the header text is set below, because that step indexes into this array.
        mAnnouncements = getPickerText();

        // Set the initial announcement type from the intent, if given.
        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_CREATE_ANNOUNCEMENT_TYPE)) {
            // A value of any other type in this extra throws ClassCastException here.
            mAnnouncementData = (AnnouncementData)intent.getSerializableExtra(INTENT_CREATE_ANNOUNCEMENT_TYPE);
        } else {
            mAnnouncementData = AnnouncementData.NO_SELECTION;
        }

        mAnnouncementTypeTextView = (TextView) findViewById(R.id.create_announcement_type_textview);
        mAnnouncementTextBox = (EditText) findViewById(R.id.create_announcement_text_box);
        mAnnouncementTypeContainer = (RelativeLayout) findViewById(R.id.create_announcement_header_container);
        // A fresh picker dialog is built on every tap, starting at the current selection, so
        // counts refreshed by reloadClassInfo appear in the wheel.
        mAnnouncementTypeContainer.setOnClickListener(v -> {
            configureDialogWithAnnouncementPicker(mAnnouncementData.getIndex());
            mAnnouncementPickerDialog.show();
        });

        mAttachmentThumbnailView = (AttachmentThumbnailView) findViewById(R.id.attachment_thumbnail);

        setupAttachmentButton();

        // Shows the label for the starting audience, e.g. the choose-audience prompt at index 0
        // when the intent gave no type.
        setAnnouncementTypeTextView(mAnnouncements[mAnnouncementData.getIndex()]);

        // Placeholder only; configureDialogWithAnnouncementPicker creates a new picker before any
        // dialog is shown.
        mAnnouncementPicker = new NumberPicker(this);

        // The length filter blocks typed or pasted text past the limit, so the sent message never
        // exceeds getAnnouncementCharLimit().
        mAnnouncementTextBox.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(getAnnouncementCharLimit()) });

        // Grab latest class info from the server.
        reloadClassInfo();

        setGreenCheckToolbarRightButton(v -> createAnnouncementConfirmation());
    }

    @Override
    protected void onDestroy() {
        // Cancelled first so neither callback runs against the activity after it is destroyed.
        if (mCreateAnnouncementAPICallback != null) { mCreateAnnouncementAPICallback.cancel(); }
        if (mReloadClassInfoCallback != null) { mReloadClassInfoCallback.cancel(); }

        // A draft that was never sent is deleted; the success path clears mDraftAttachment
        // beforehand so a sent attachment is kept.
        if (mDraftAttachment != null) {
            ItemUtils.deleteItem(mDraftAttachment.itemId);
        }
        super.onDestroy();
    }

    /**
     * Uses the server-supplied limit from the session's user info, and falls back to the default
     * constant only when no limits object is present.
     */
    public int getAnnouncementCharLimit() {
        ObjectCreationLimits limits = Session.getInstance().getUserInfo().objectCreationLimits;
        return limits != null ? limits.announcementCharLimit : ObjectCreationLimits.DEFAULT_ANNOUNCEMENT_CHAR_LIMIT;
    }

    /**
     * Builds the confirmation title from the send prefix, a space, the audience phrase and "?".
     * For both audiences that is the students phrase, " and ", then the families phrase. Each
     * count goes to StringUtils.getString with its singular and plural strings. NO_SELECTION adds
     * no phrase, but the confirmation flow never reaches this method for it.
     */
    private String getAnnouncementConfirmationMessage() {
        MCClass mcClass = Session.getInstance().getClassObject();
        StringBuilder message = new StringBuilder(getString(R.string.create_announcement_confirmation_dialog_title_send));
        message.append(" ");

        switch (mAnnouncementData) {
            case CLASS_ANNOUNCEMENT:
                message.append(
                    StringUtils.getString(
                            mcClass.getNumStudents(true),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_students_singular),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_students_plural)
                    )
                );
                break;
            case FAMILY_ANNOUNCEMENT:
                message.append(
                    StringUtils.getString(
                            mcClass.numFamilesConnected,
                            getString(R.string.create_announcement_confirmation_dialog_title_send_families_singular),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_families_plural)
                    )
                );
                break;
            case CLASS_AND_FAMILY_ANNOUNCEMENT:
                message.append(
                    StringUtils.getString(
                            mcClass.getNumStudents(true),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_students_singular),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_students_plural)
                    )
                );
                message.append(" and ");
                message.append(
                    StringUtils.getString(
                            mcClass.numFamilesConnected,
                            getString(R.string.create_announcement_confirmation_dialog_title_send_families_singular),
                            getString(R.string.create_announcement_confirmation_dialog_title_send_families_plural)
                    )
                );
                break;
            default:
                break;
        }

        message.append("?");

        return message.toString();
    }

    private String getAnnouncementType() {
        return mAnnouncementData.getType();
    }

    /**
     * Sets the title and message, adds an OK button that only dismisses, and shows the dialog at
     * once; it returns the same builder, which callers do not reuse afterwards.
     */
    private AlertDialog.Builder showDialogWithTextContent(AlertDialog.Builder dialog, int title, int message) {
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(message));
        dialog.setNeutralButton(getString(R.string.activity_create_announcement_empty_ok), (DialogInterface dialogInterface, int i) -> dialogInterface.dismiss());
        dialog.show();

        return dialog;
    }

    private void showConfirmAnnouncementDialog (AlertDialog.Builder dialog) {
        // The type is read when the dialog is built and captured by the Send lambda, so the
        // request uses the audience that the title describes.
        String announcementType = getAnnouncementType();
        dialog.setTitle(getAnnouncementConfirmationMessage());
        dialog.setPositiveButton(R.string.create_announcement_confirmation_dialog_send, (DialogInterface dialogInterface, int i) -> {sendCreateAnnouncementRequest(announcementType);});
        dialog.setNegativeButton(R.string.create_announcement_confirmation_dialog_canel, (DialogInterface dialogInterface, int i) -> {dialogInterface.dismiss();});
        dialog.show();
    }

    /**
     * Returns true only when parent access is enabled and at least one family is connected. If
     * access is disabled it opens the parent-access info screen for a result instead of showing a
     * dialog. If no families are connected it shows the not-sent dialog.
     */
    private boolean canSendAnnouncementToFamilies(AlertDialog.Builder dialog) {
        MCClass mcClass = Session.getInstance().getClassObject();

        if (!mcClass.enableParentAccess) {
            startActivityForResult(new Intent(this, ParentAccessInfoActivity.class), Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT);
            return false;
        }
        if (mcClass.numFamilesConnected == 0) {
            dialog = showDialogWithTextContent(dialog, R.string.activity_create_announcement_dialog_not_sent_title, R.string.activity_create_announcement_no_families_message);
            return false;
        }
        return true;
    }

    /**
     * Returns false and shows the not-sent dialog when getNumStudents(true) is 0; otherwise it
     * passes without showing anything.
     */
    private boolean canSendAnnouncementToStudents(AlertDialog.Builder dialog) {
        MCClass mcClass = Session.getInstance().getClassObject();
        if (mcClass.getNumStudents(true) == 0) {
            dialog = showDialogWithTextContent(dialog, R.string.activity_create_announcement_dialog_not_sent_title, R.string.activity_create_announcement_no_students_message);
            return false;
        }

        return true;
    }

    private void configureDialogWithAnnouncementPicker(int index) {
        mAnnouncementPickerDialog = new AlertDialog.Builder(this);
        mAnnouncementPickerDialog.setTitle(getString(R.string.activity_create_announcement_dialog_title));
        mAnnouncementPicker = new NumberPicker(this);

        // The range 0 to length-1 (0..3) matches the label array and the enum indices, so every
        // picker value maps to one audience.
        mAnnouncementPicker.setMinValue(0);
        mAnnouncementPicker.setMaxValue(mAnnouncements.length-1);
        // Blocking descendant focus stops the picker's text field from taking keyboard input, so
        // the value changes only by scrolling.
        mAnnouncementPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mAnnouncementPicker.setDisplayedValues(mAnnouncements);
        mAnnouncementPicker.setFormatter(i -> mAnnouncements[i]);
        mAnnouncementPicker.setValue(index);
        // Without wrapping the wheel stops at the first and last labels instead of cycling.
        mAnnouncementPicker.setWrapSelectorWheel(false);

        mAnnouncementPickerDialog.setView(mAnnouncementPicker);

        // Only the confirm button changes the selection; dismissing the dialog any other way keeps
        // the previous audience. The switch maps value 0..3 to the same enum constants as
        // getAnnouncementDataByIndex.
        mAnnouncementPickerDialog.setPositiveButton(getString(R.string.activity_create_announcement_dialog_confirm),
                (dialog, which) -> {
                    switch (mAnnouncementPicker.getValue()) {
                        case 0:
                            mAnnouncementData = AnnouncementData.NO_SELECTION;
                            break;
                        case 1:
                            mAnnouncementData = AnnouncementData.CLASS_ANNOUNCEMENT;
                            break;
                        case 2:
                            mAnnouncementData = AnnouncementData.FAMILY_ANNOUNCEMENT;
                            break;
                        case 3:
                            mAnnouncementData = AnnouncementData.CLASS_AND_FAMILY_ANNOUNCEMENT;
                            break;
                    }
                    setAnnouncementTypeTextView(mAnnouncements[mAnnouncementData.getIndex()]);
                }
        );
    }

    /**
     * Returns four labels in AnnouncementData index order, formatted with the current session
     * class counts; the last label uses the sum, e.g. 20 students and 12 connected families give
     * 32.
     */
    private String[] getPickerText() {
        MCClass mcClass = Session.getInstance().getClassObject();
        return new String[] {
                getString(R.string.create_announcement_choose_audience),
                getString(R.string.activity_create_announcement_all_students_option, mcClass.getNumStudents(true)),
                getString(R.string.activity_create_announcement_all_families_option, mcClass.numFamilesConnected),
                getString(R.string.activity_create_announcement_all_users_option, (mcClass.getNumStudents(true) + mcClass.numFamilesConnected))
        };
    }

    private void setAnnouncementTypeTextView(String text) {
        mAnnouncementTypeTextView.setText(text);
    }

    /**
     * Keeps exactly one of the thumbnail and the Add button visible.
     */
    private void setAttachmentThumbnailVisible(boolean visible) {
        int thumbnailVisibility = visible ? View.VISIBLE : View.GONE;
        int addAttachmentVisibility = visible ? View.GONE : View.VISIBLE;

        mAttachmentThumbnailView.setVisibility(thumbnailVisibility);
        mAddAttachmentButton.setVisibility(addAttachmentVisibility);
    }

    private void setupAttachmentButton() {
        mAddAttachmentButton = (Button) findViewById(R.id.announcement_add_attachment_btn);

        // Add attachment button tinting and drawable setup
        Drawable iconDrawable = ImageUtils.tintDrawable(this, ContextCompat.getDrawable(this, R.drawable.ic_add_linear), R.color.blue_button_color);
        mAddAttachmentButton.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        // Opens the attachment composer for REQUEST_CODE_COMPOSE_ITEM, whose result
        // onActivityResult turns into mDraftAttachment.
        mAddAttachmentButton.setOnClickListener(v -> {
            startActivityForResult(AttachmentUtils.getIntentForCreatingAnnouncementAttachmentItem(this), Constants.REQUEST_CODE_COMPOSE_ITEM);
        });
    }

    /**
     * Checks run in a fixed order: a pending send, empty content, no audience, the per-audience
     * counts, then the confirmation. For both audiences the && short-circuits, so families are
     * only checked once students pass, and at most one blocking dialog appears. The one builder is
     * shared by whichever dialog ends up shown.
     */
    public void createAnnouncementConfirmation() {
        // A live callback means a send is pending or has already succeeded, so repeated check taps
        // do nothing; after a failure the callback is cancelled and this guard lets the user try
        // again.
        if (mCreateAnnouncementAPICallback != null && !mCreateAnnouncementAPICallback.isCancelled()) { return; }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Check if there is no text entered and no attachment item.
        if (StringUtils.isEmpty(mAnnouncementTextBox.getText()) &&
            mDraftAttachment == null
        ) {
            showDialogWithTextContent(dialog, R.string.activity_create_announcement_dialog_not_sent_title, R.string.activity_create_announcement_empty_message);
        } else {
            switch (mAnnouncementData) {
                case NO_SELECTION:
                    showDialogWithTextContent(dialog, R.string.create_announcement_no_announcement_selected_title, R.string.create_announcement_no_announcement_selected_message);
                    break;
                case CLASS_ANNOUNCEMENT:
                    if (canSendAnnouncementToStudents(dialog)) {
                        showConfirmAnnouncementDialog(dialog);
                    }
                    break;
                case FAMILY_ANNOUNCEMENT:
                    if (canSendAnnouncementToFamilies(dialog)) {
                        showConfirmAnnouncementDialog(dialog);
                    }
                    break;
                case CLASS_AND_FAMILY_ANNOUNCEMENT:
                    if (canSendAnnouncementToStudents(dialog) &&
                            canSendAnnouncementToFamilies(dialog)) {
                        showConfirmAnnouncementDialog(dialog);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the current class from the server. On success it merges the response into the
     * session's class object, persists the session and rebuilds the picker labels with the new
     * counts. A failure is ignored, so the cached counts stay in use. Any earlier reload is
     * cancelled so only one response is applied.
     */
    private void reloadClassInfo(){
        if (mReloadClassInfoCallback != null) { mReloadClassInfoCallback.cancel(); }

        Session session = Session.getInstance();
        MCClass currentClass = session.getClassObject();

        mReloadClassInfoCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void success(MCClass classResponse) {
                // currentClass was captured when the request started, so the merge targets that
                // object even if the session's class changes meanwhile.
                currentClass.mergeClass(classResponse);
                session.synchronize();
                mAnnouncements = getPickerText();
            }
            @Override
            public void failure(NetworkAdaptor.Error error) { }
        };

        NetworkAdaptor.getClassInfo(currentClass.classId, mReloadClassInfoCallback);
    }

    /**
     * Shows a loading dialog, hides the keyboard and posts the announcement for the session class,
     * with the draft item's id when there is one. On success it records the audience through
     * ClassAnnouncementManager, keeps the draft, and finishes with RESULT_OK. On failure it shows
     * a snackbar and the API error dialog, then cancels the callback so a retry is allowed.
     */
    private void sendCreateAnnouncementRequest(String type) {
        Dialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.activity_create_announcement_request_loading_message), null);

        mCreateAnnouncementAPICallback = new NetworkAdaptor.APICallback<CreateAnnouncementResponse>() {
            @Override
            public void success(CreateAnnouncementResponse createAnnouncementResponse) {
                loadingDialog.dismiss();

                // Track successful announcements.
                new ClassAnnouncementManager(CreateAnnouncementActivity.this).
                        setAnnouncementType(mAnnouncementData);

                // Don't delete the draft attachment when the activity is destroyed.
                mDraftAttachment = null;

                Intent dashboardIntent = new Intent();
                setResult(RESULT_OK, dashboardIntent);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                Snackbar.make(mAnnouncementTextBox, R.string.create_announcement_request_error_message, Snackbar.LENGTH_SHORT).show();
                DialogUtils.showApiError(CreateAnnouncementActivity.this, error);
                this.cancel();
            }
        };

        ViewUtils.dismissSoftKeyboard(mAnnouncementTextBox);

        MCClass classData = Session.getInstance().getClassObject();
        Item draftAttachmentItem = mDraftAttachment;

        // The message may be empty here when an attachment is present, since the confirmation
        // check lets that case through.
        String message = mAnnouncementTextBox.getText().toString();

        // Create an announcement with or without an attachment based on availability.
        if (mDraftAttachment == null) {
            NetworkAdaptor.createAnnouncement(classData.classId, message, type, null, mCreateAnnouncementAPICallback);
        } else {
            NetworkAdaptor.createAnnouncement(classData.classId, message, type, draftAttachmentItem.itemId, mCreateAnnouncementAPICallback);
        }
    }
}
