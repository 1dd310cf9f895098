/*
 * An Android screen where the user picks what kind of content to add: a drawing, a file from the
 * gallery, a note, a camera photo or video, or a link. Each path writes the type, source URIs and
 * other fields onto the shared mDraftItem and then opens a compose screen (native compose, camera
 * or web creative tools) under REQUEST_CODE_COMPOSE_ITEM. When a compose screen returns OK,
 * onActivityResult copies the finished item, with any prompt and person filter, into this screen's
 * own result and finishes. Slow copies of picked images, videos and PDF pages run in static
 * AsyncTasks that hold the activity weakly, lock orientation behind a loading dialog, and hand
 * their cached file paths back to the start methods. onDestroy cancels these tasks. A non-OK
 * result resets the draft.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessFileTask;
import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessImageTask;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ChooserUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.VideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.videoChecker.VideoImporter;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.LinkURLInputDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptPreviewDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptReminderBarLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Implements the link-dialog callback so a screenshot of a pasted URL comes back through
 * onLinkURLInputDialogDidSnapshot, and the reminder-bar callback so tapping the prompt bar opens a
 * preview.
 */
public class AddItemsActivity extends ToolbarBaseActivity implements LinkURLInputDialog.LinkURLInputDialogCallback, PromptReminderBarLayout.PromptReminderBarCallback {

    /**
     * Extra key read from the note editor's result to get the note text, which becomes the draft's
     * textAnnotation.
     */
    public static final String TEXT_KEY = "text_key";

    /**
     * Draft shared by every path on this screen. onCreate creates it, and it is replaced after any
     * non-OK result. Background tasks set its draftItemType before opening web creative tools.
     */
    private DraftItem mDraftItem;
    /**
     * Each running task is kept in a field so that onDestroy can cancel it.
     */
    private HandleImageAssetTask mHandleImageAssetTask;
    private HandleVideoAssetTask mHandleVideoAssetTask;
    private HandleImportPdfOntoCanvasTask mHandlePDFAssetTask;
    private HandleMultipleFileUploadTask mHandleMultipleFileUploadsTask;
    private ProcessFileTask mProcessPdfTask;
    private ProcessImageTask mProcessImageTask;
    /**
     * Created on first use by startComposeActivityForVideo and reused for later video picks.
     */
    private VideoImporter mVideoImporter;

    /**
     * The react-creative-tools flag picks the editor. When it is on, web tools open on the
     * "drawing" tool with a Collection draft. When it is off, the native ComposeItemActivity opens
     * with a Drawing draft. The type is set before configIntent so the draft already carries it
     * when it is handed to the intent.
     */
    public void didTapAddDrawing(View view) {
        boolean useReactCreativeTools = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");

        if (useReactCreativeTools) {
            this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            this.startWebViewCreativeToolsActivity("drawing");
        } else {
            this.mDraftItem.draftItemType = DraftItem.DraftItemType.Drawing;
            Intent intent = new Intent(this, ComposeItemActivity.class);
            ComposeItemUtils.configIntent(intent, this.mDraftItem);
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    /**
     * The react-creative-tools flag also allows picking several files at once. Those picks come
     * back as ClipData with more than one item and go to the multi-file task in onActivityResult.
     */
    public void didTapAddGallery(View view) {
        boolean allowMultipleFiles = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");
        ChooserUtils.startFilePicker(this, Constants.ALL_SUPPORTED_TYPES, Constants.REQUEST_CODE_PICK_FILE_FROM_SYSTEM, allowMultipleFiles);
    }

    /**
     * The note editor answers with REQUEST_CODE_COMPOSE_NOTE. onActivityResult then starts a
     * second step, ComposeItemActivity, with the returned text.
     */
    public void didTapAddNote(View view) {
        Intent intent = new Intent(this, NoteEditActivity.class);
        intent.putExtra("NOTE_IS_ATTACHMENT", mDraftItem.isAttachment());
        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_NOTE);
    }

    /**
     * hasCamera shows its own alert, so this only has to return. After a grant,
     * startComposePhotoCameraActivity runs, either from this callback or from
     * onRequestPermissionsResult.
     */
    public void didTapAddPhoto(View view) {
        if (!this.hasCamera()) {
            return;
        }
        AppPermissionsUtils.requestCameraPermission(this, this::startComposePhotoCameraActivity);
    }

    /**
     * Same pattern as the photo button. It uses the video-camera permission and
     * startComposeVideoCameraActivity.
     */
    public void didTapAddVideo(View view) {
        if (!this.hasCamera()) {
            return;
        }
        AppPermissionsUtils.requestVideoCameraPermission(this, this::startComposeVideoCameraActivity);
    }

    /**
     * Web link tools need both flags on. Otherwise the link dialog opens only when the first
     * clipboard item has text that StringUtils.getURL accepts. Every other case falls through to
     * the invalid-URL alert below.
     */
    public void didTapLink(View view) {
        boolean isLinkCreativeToolsEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools") && FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-links-creative-tools");
        if (isLinkCreativeToolsEnabled) {
            this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            startWebViewCreativeToolsActivity("link");
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() >= 0) {
                CharSequence text = clipData.getItemAt(0).getText();
                if (text != null && StringUtils.getURL(text.toString()) != null) {
                    LinkURLInputDialog dialog = new LinkURLInputDialog(this, this);
                    dialog.show();
                    return;
                }
            }
            // Reached when the clipboard is empty, holds no text, or holds text without a URL.
            DialogUtils.showAlert(this, getString(R.string.dialog_activity_title_add_item_invalid_url), getString(R.string.dialog_activity_message_add_item_invalid_url));
        }
    }

    @Override
    public void didClickReminderBar(Prompt prompt) {
        // Shows the prompt read-only so the student can re-read it while adding content.
        PromptPreviewDialog promptPreviewDialog = new PromptPreviewDialog(this, prompt, PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY);
        promptPreviewDialog.show();
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    /**
     * mDraftItem is null until onCreate builds it, so an empty title is returned before then.
     * onCreate calls refreshCenterTitleText once the draft and its attachment type are set.
     */
    @Override
    protected String getToolbarCenterTitle() {
        if (mDraftItem == null) {
            return "";
        } else if (mDraftItem.isAttachment()) {
            return this.getString(R.string.title_activity_add_attachment);
        } else {
            return this.getString(R.string.title_activity_add_items);
        }
    }

    /**
     * There are three branches. A file-picker result is handled whenever it carries data, whatever
     * the resultCode. Any other result is handled only when it is OK and has data. Every non-OK
     * result resets the draft.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the picker returns no data, neither of the first two branches runs. A non-OK code
        // then resets the draft in the last branch.
        if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FROM_SYSTEM && data != null) {
            ClipData clipData = data.getClipData();
            // A single pick may still arrive as ClipData with one item. Only a count above 1 goes
            // to the multi-file task; otherwise getData() supplies the one URI.
            if (clipData != null && clipData.getItemCount() > 1) {
                this.startComposeActivityWithFiles(clipData);
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    String mimeType = getContentResolver().getType(uri);
                    // The MIME type picks the path. Collection splits by whether the MIME is
                    // video, so a picked video under Collection goes to
                    // startComposeActivityForCollectionWithVideoUri. A type that maps to none of
                    // the four cases gets the unsupported-file alert.
                    DraftItem.DraftItemType type = DraftItem.getTypeFromMIME(mimeType);
                    if (type == DraftItem.DraftItemType.Collection) {
                        if (FileUtils.isMimeTypeVideo(mimeType)) {
                            this.startComposeActivityForCollectionWithVideoUri(uri);
                        } else {
                            this.startComposeActivityForCollectionWithImageUri(uri);
                        }
                    } else if (type == DraftItem.DraftItemType.Image) {
                        this.startComposeActivityForImage(uri);
                    } else if (type == DraftItem.DraftItemType.PDF) {
                        this.startComposeActivityForPdf(uri);
                    } else if (type == DraftItem.DraftItemType.Video) {
                        this.startComposeActivityForVideo(uri);
                    } else {
                        DialogUtils.showAlert(this, this.getString(R.string.dialog_activity_title_add_item_unsupported_file_type), this.getString(R.string.dialog_activity_message_add_item_unsupported_file_type));
                    }
                }
            }
        } else if (data != null && resultCode == Activity.RESULT_OK) {

            // The note editor returned text. It becomes a Note draft and opens the compose screen,
            // whose result comes back through the REQUEST_CODE_COMPOSE_ITEM branch.
            if (requestCode == Constants.REQUEST_CODE_COMPOSE_NOTE) {
                mDraftItem.draftItemType = DraftItem.DraftItemType.Note;
                mDraftItem.textAnnotation = data.getStringExtra(TEXT_KEY);
                Intent intent = new Intent(this, ComposeItemActivity.class);
                ComposeItemUtils.configIntent(intent, mDraftItem);
                startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
            } else if (requestCode == Constants.REQUEST_CODE_COMPOSE_ITEM) {
                Item item = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);

                Intent intent = new Intent();

                // The prompt held on the draft is copied onto the returned item. The
                // first-response flag is forwarded only in that case, and it defaults to false
                // when the compose screen did not set it.
                final Prompt promptInChildSession = mDraftItem.inResponseToPrompt;
                if (promptInChildSession != null) {
                    item.inResponsePrompt = promptInChildSession;
                    intent.putExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, data.getBooleanExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, false));
                }
                intent.putExtra(Constants.UPDATED_ITEM_KEY, item);

                // A person filter derived from the item goes back under
                // RESULT_OVERRIDDEN_STUDENT_FILTER, next to the item.
                Person filterFromItem = ItemUtils.getPersonFilterFromItem(item);

                intent.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", filterFromItem);
                setResult(RESULT_OK, intent);
                finish();
            } else if (requestCode == Constants.REQUEST_CODE_RECORD_GENERIC_VIDEO) {
                try {
                    String videoPath = (String) data.getSerializableExtra("GENERIC_VIDEO_PATH_RESPONSE_KEY");
                    String thumbNailPath = VideoUtils.saveThumbnailForVideoToCache(videoPath);
                    VideoInfoObject videoInfoObject = new VideoInfoObject(videoPath, thumbNailPath);
                    this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                    CanvasAsset videoAsset = new CanvasAsset(videoInfoObject, CanvasAsset.VideoOrigin.VIDEO_RECORDING, true);
                    this.startWebViewCreativeToolsActivity(videoAsset, "drawing");
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtils.showAlert(this, this.getString(R.string.cannot_add_video_error_title), this.getString(R.string.cannot_add_video_error_message));
                }

            }


        } else if (resultCode != RESULT_OK) {
            // Start over with a fresh draft, keeping the attachment type, prompt and class
            AttachmentUtils.AttachmentType attachmentType = this.mDraftItem.attachmentType;
            Prompt prompt = this.mDraftItem.inResponseToPrompt;
            String classId = this.mDraftItem.getClassId();
            // The fields set by the abandoned attempt (type, URIs, bitmaps, link data) stay on the
            // discarded object, so the next button starts from only these three values.
            mDraftItem = new DraftItem();
            mDraftItem.attachmentType = attachmentType;
            mDraftItem.inResponseToPrompt = prompt;
            mDraftItem.setClassId(classId);
        }
    }

    /**
     * Builds the draft from the launching intent: the attachment type, an optional prompt to reply
     * to (which also adds a reminder bar and a shared-device user), and a class id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        this.setContentView(R.layout.activity_add_items);

        // The draft must exist before refreshCenterTitleText below, which reads it through
        // getToolbarCenterTitle.
        mDraftItem = new DraftItem();
        AttachmentUtils.AttachmentType type = (AttachmentUtils.AttachmentType) intent.getSerializableExtra("attachment_type_key");
        mDraftItem.attachmentType = type;

        if (intent.hasExtra("PROMPT_ID_KEY")) {
            Prompt promptToReply = (Prompt) intent.getSerializableExtra("PROMPT_ID_KEY");
            mDraftItem.inResponseToPrompt = promptToReply;
            PromptReminderBarLayout promptReminderBarLayout = new PromptReminderBarLayout(this, promptToReply, this);
            this.addViewBelowToolbarBar(promptReminderBarLayout);

            // The shared-device user is read only when a prompt extra is present.
            Person sharedDeviceUser = (Person) intent.getSerializableExtra("SHARED_DEVICE_USER_ID_KEY");
            mDraftItem.sharedDeviceUser = sharedDeviceUser;
        }

        AttachmentUtils.AttachmentType attachmentType = (AttachmentUtils.AttachmentType) intent.getSerializableExtra("attachment_type_key");
        // A PROMPT attachment takes its class id from the prompt being attached to. Callers that
        // pass PROMPT must also pass ATTACHING_TO_PROMPT_KEY, because its classId is read
        // directly.
        if (attachmentType != null && attachmentType == AttachmentUtils.AttachmentType.PROMPT) {
            Prompt promptToAttachmentTo = (Prompt) intent.getSerializableExtra("ATTACHING_TO_PROMPT_KEY");
            mDraftItem.setClassId(promptToAttachmentTo.classId);
        } else {
            Session session = Session.getInstance();

            String classId;
            // Parent sessions take the class from the conversation_id_key extra. Other sessions
            // use the session's current class object.
            if (session.isParentSession()) {
                classId = intent.getStringExtra("conversation_id_key");
            } else {
                classId = session.getClassObject().classId;
            }
            mDraftItem.setClassId(classId);
        }


        // Now that the draft and its attachment type are set, the title can switch to the
        // attachment or add-items wording.
        refreshCenterTitleText();

        FirebaseUtils.logAuthenticatedScreenOrientationInfo(this, "add_items");
    }

    /**
     * Each task is cancelled with interruption. A cancelled AsyncTask runs onCancelled instead of
     * onPostExecute, so it dismisses its dialog and unlocks orientation without starting a compose
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (mHandleImageAssetTask != null) {
            mHandleImageAssetTask.cancel(true);
        }
        if (mHandleVideoAssetTask != null) {
            mHandleVideoAssetTask.cancel(true);
        }
        if (mProcessPdfTask != null) {
            mProcessPdfTask.cancel(true);
        }
        if (mHandlePDFAssetTask != null) {
            mHandlePDFAssetTask.cancel(true);
        }
        if (mHandleMultipleFileUploadsTask != null) {
            mHandleMultipleFileUploadsTask.cancel(true);
        }
        if (mProcessImageTask != null) {
            mProcessImageTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Called by LinkURLInputDialog with the entered URL as code. A response without a bitmap shows
     * the invalid-URL alert. Otherwise the screenshot becomes both the photo and the composed
     * image of a Link draft.
     */
    @Override
    public void onLinkURLInputDialogDidSnapshot(String code, LinkScreenshotResponse response) {

        Bitmap bitmap = response.getImage();
        if (bitmap == null) {
            DialogUtils.showAlert(this, getString(R.string.dialog_activity_title_add_item_invalid_url), getString(R.string.dialog_activity_message_add_item_invalid_url));
        } else {
            mDraftItem.setPhotoImage(bitmap);
            mDraftItem.setComposedImage(bitmap);
            mDraftItem.draftItemType = DraftItem.DraftItemType.Link;
            // When the response has no description, the URL string itself is used as the
            // description.
            if (response.description == null) {
                mDraftItem.linkDescription = code;
            } else {
                mDraftItem.linkDescription = response.description;
            }
            mDraftItem.linkUrl = code;
            Intent intent = new Intent(this, ComposeItemActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
            startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    /**
     * Routes permission results to the same starters the tap handlers use, so a grant given in the
     * system dialog still continues the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, this::startComposePhotoCameraActivity, null);
        } else if (requestCode == AppPermissionsUtils.REQUEST_CODE_VIDEO_CAMERA_PERMISSION) {
            AppPermissionsUtils.handleVideoPermissionResult(this, grantResults, this::startComposeVideoCameraActivity, null);
        }
    }

    /**
     * Returns false and shows the no-camera alert when CameraUtils finds no camera, so callers can
     * simply return.
     */
    private boolean hasCamera() {

        boolean hasCamera = CameraUtils.hasCamera(this);

        if (!hasCamera) {
            DialogUtils.showAlert(this, getString(R.string.dialog_activity_title_add_item_no_camera), getString(R.string.dialog_activity_message_add_item_no_camera));
        }

        return hasCamera;
    }

    /**
     * Copies the picked image to cache off the main thread, then opens web tools with it as a
     * background (see HandleImageAssetTask).
     */
    private void startComposeActivityForCollectionWithImageUri(Uri uri) {
        this.mHandleImageAssetTask = new HandleImageAssetTask(this, uri);
        this.mHandleImageAssetTask.execute();
    }

    /**
     * When the transcoder flag is on, the limits are checked here on the calling thread and web
     * tools get the raw Uri. When it is off, HandleVideoAssetTask runs the same check in the
     * background and copies the video to cache first.
     */
    private void startComposeActivityForCollectionWithVideoUri(Uri uri) {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

        boolean useClientSideTranscoding = featureFlagManager.evaluateFlagForBooleanFeature("android-client-video-transcoder");

        if (useClientSideTranscoding) {
            VideoUtils.VideoConstraintExceededType typeOfConstraintExceeded = VideoUtils.getConstraintExceededTypeFromUri(this, uri);

            switch (typeOfConstraintExceeded) {
                case SIZE:
                    long maxSizeInBytes = featureFlagManager.evaluateMaxVideoSizeInBytes();
                    // Integer division truncates, so a limit that is not a whole number of
                    // megabytes is shown rounded down.
                    long maxSizeInMb = maxSizeInBytes / Constants.BYTES_PER_MEGABYTE;
                    DialogUtils.showAlert(this,
                            getString(R.string.file_picker_upload_failed_title),
                            getString(R.string.dialog_video_size_limit_exceeded, maxSizeInMb));
                    break;
                case DURATION:
                    int maxVideoDuration = featureFlagManager.evaluateMaxVideoDuration();
                    // Integer division by 60: 90 gives 1 and 300 gives 5. The result fills both
                    // format arguments of the message.
                    int maxVideoDurationInMinutes = maxVideoDuration / 60;
                    DialogUtils.showAlert(this,
                            getString(R.string.max_video_duration_and_size_exceeded_title),
                            getString(R.string.max_video_duration_and_size_exceeded_message, maxVideoDurationInMinutes, maxVideoDurationInMinutes));
                    break;
                case ERROR:
                    DialogUtils.showAlert(this,
                            getString(R.string.file_picker_upload_failed_title),
                            getString(R.string.file_picker_upload_failed_message));
                    break;
                // Only NONE opens the editor. The other three cases only show an alert, and the
                // draft is left unchanged.
                case NONE:
                    this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                    this.startWebViewCreativeToolsActivity(uri, "drawing");
                    break;
            }
        } else {
            this.mHandleVideoAssetTask = new HandleVideoAssetTask(this, uri);
            this.mHandleVideoAssetTask.execute();
        }
    }

    /**
     * Sets an Image draft with the picked URI and hands it to ProcessImageTask. The callback opens
     * ComposeItemActivity with whatever draft the task returns; a null draft opens nothing.
     */
    private void startComposeActivityForImage(Uri uri) {
        this.mDraftItem.draftItemType = DraftItem.DraftItemType.Image;
        this.mDraftItem.mainComponentUriString = uri.toString();
        Function<DraftItem, Void> processImageTaskCallback = draftItem -> {
            if (draftItem != null) {
                Intent intent = new Intent(AddItemsActivity.this, ComposeItemActivity.class);
                ComposeItemUtils.configIntent(intent, draftItem);
                AddItemsActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
            }
            return null;
        };
        mProcessImageTask = new ProcessImageTask(this, processImageTaskCallback);
        mProcessImageTask.execute(this.mDraftItem);
    }

    /**
     * ProcessFileTask resolves the picked PDF to a full local file path. Orientation is locked
     * before the task starts and unlocked by the error and cancel callbacks.
     */
    private void startComposeActivityForPdf(Uri uri) {
        this.mDraftItem.mainComponentUriString = uri.toString();
        PDFUtils.initReader(this);
        Utils.AsyncTaskCallback<String> callback = new Utils.AsyncTaskCallback<String>() {
            @Override
            public void success(String localPathToFullPDF) {
                mDraftItem.pdfFileUrl = localPathToFullPDF;
                // With the import flag on, each page is rendered to an image for web tools by
                // HandleImportPdfOntoCanvasTask. With it off, the native compose screen gets a PDF
                // draft with pdfFileUrl set.
                boolean importPdfIntoComposeTools = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-creative-tools-pdf-import");
                if (importPdfIntoComposeTools) {
                    mHandlePDFAssetTask = new HandleImportPdfOntoCanvasTask(AddItemsActivity.this, localPathToFullPDF);
                    mHandlePDFAssetTask.execute();
                } else {
                    mDraftItem.draftItemType = DraftItem.DraftItemType.PDF;
                    Intent intent = new Intent(AddItemsActivity.this, ComposeItemActivity.class);
                    ComposeItemUtils.configIntent(intent, mDraftItem);
                    AddItemsActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
                }
            }

            @Override
            public void error() {
                Utils.setActivityOrientationLocked(false, AddItemsActivity.this);
            }

            @Override
            public void cancel() {
                Utils.setActivityOrientationLocked(false, AddItemsActivity.this);
            }
        };
        Utils.setActivityOrientationLocked(true, AddItemsActivity.this);
        mProcessPdfTask = new ProcessFileTask(this, callback);
        mProcessPdfTask.execute(mDraftItem);
    }

    /**
     * Sets a Video draft and lets VideoImporter bring in the file. Success opens
     * ComposeItemActivity with the importer's draft. Failure adds nothing here, so the user stays
     * on this screen.
     */
    private void startComposeActivityForVideo(Uri uri) {
        this.mDraftItem.draftItemType = DraftItem.DraftItemType.Video;

        if (mVideoImporter == null) {
            mVideoImporter = new VideoImporter(this);
        }

        mVideoImporter.importVideo(this.mDraftItem, uri, new VideoImporter.VideoImporterCallback() {
            @Override
            public void onVideoImporterDidImportVideo(DraftItem draftItem) {
                Intent intent = new Intent(AddItemsActivity.this, ComposeItemActivity.class);
                ComposeItemUtils.configIntent(intent, draftItem);
                AddItemsActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
            }

            @Override
            public void onVideoImporterFailedToImportVideo() {
                // Do nothing
            }
        });
    }

    private void startComposeActivityWithFiles(ClipData clipData) {
        this.mHandleMultipleFileUploadsTask = new HandleMultipleFileUploadTask(this, clipData);
        this.mHandleMultipleFileUploadsTask.execute();
    }

    /**
     * Uses the same flag as the drawing button. The native camera screen is started under
     * REQUEST_CODE_COMPOSE_ITEM, so its result goes straight to the forwarding branch of
     * onActivityResult.
     */
    private void startComposePhotoCameraActivity() {
        boolean useReactCreativeTools = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("react-creative-tools");
        if (useReactCreativeTools) {
            this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            this.startWebViewCreativeToolsActivity("photo_camera");
        } else {
            Intent intent = new Intent(AddItemsActivity.this, ComposePhotoCameraActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
            this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
        }
    }

    /**
     * Three outcomes. With the transcoder flag on, the camera runs in generic mode under
     * REQUEST_CODE_RECORD_GENERIC_VIDEO, and onActivityResult wraps the recording into a canvas
     * asset. Otherwise the enable-canvas-video flag opens web tools on the video camera. If both
     * flags are off, the native video camera compose screen opens.
     */
    private void startComposeVideoCameraActivity() {

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        boolean useClientSideTranscoding = featureFlagManager.evaluateFlagForBooleanFeature("android-client-video-transcoder");
        if (useClientSideTranscoding) {
            Intent intent = new Intent(AddItemsActivity.this, ComposeVideoCameraActivity.class);
            ComposeItemUtils.configIntent(intent, mDraftItem);
            intent.putExtra("GENERIC_VIDEO_REQUEST_KEY", true);
            this.startActivityForResult(intent, Constants.REQUEST_CODE_RECORD_GENERIC_VIDEO);
        } else {
            boolean useCanvasVideo = featureFlagManager.evaluateFlagForBooleanFeature("enable-canvas-video");

            if (useCanvasVideo) {
                this.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                this.startWebViewCreativeToolsActivity("video_camera");
            } else {
                Intent intent = new Intent(AddItemsActivity.this, ComposeVideoCameraActivity.class);
                ComposeItemUtils.configIntent(intent, mDraftItem);
                this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
            }
        }
    }

    /**
     * Base intent for every web-tools launch: the draft's settings, the initial tool name, and the
     * session's PlusFeatureAccess.
     */
    private Intent createDefaultWebCreativeToolsIntent(String tool) {
        Intent intent = new Intent(this, WebCreativeToolsActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);
        intent.putExtra("INITIAL_TOOL", tool);
        PlusFeatureAccess plusFeatureAccess = Session.getInstance().getPlusFeatureAccess();
        intent.putExtra("PLUS_FEATURE_ACCESS", plusFeatureAccess);

        return intent;
    }

    /**
     * Each overload adds one kind of starting content to the base intent: background image paths,
     * those paths plus the original PDF, a video asset, or a video Uri. All use
     * REQUEST_CODE_COMPOSE_ITEM, so every result goes to the same forwarding branch.
     */
    private void startWebViewCreativeToolsActivity(ArrayList<String> inputUrlStrings, String tool) {
        Intent intent = this.createDefaultWebCreativeToolsIntent(tool);
        intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", inputUrlStrings);
        this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    private void startWebViewCreativeToolsActivity(String tool) {
        Intent intent = this.createDefaultWebCreativeToolsIntent(tool);
        this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    /**
     * The rendered page images become backgrounds, and the original PDF path goes along under its
     * own key.
     */
    private void startWebViewCreativeToolsActivity(ArrayList<String> inputUrlStrings, String originalPDFUrlString, String tool) {
        Intent intent = this.createDefaultWebCreativeToolsIntent(tool);
        intent.putExtra("IMAGES_FOR_BACKGROUNDS_KEY", inputUrlStrings);
        intent.putExtra("ORIGINAL_PDF_FOR_UPLOAD_KEY", originalPDFUrlString);
        this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    private void startWebViewCreativeToolsActivity(CanvasAsset videoAsset, String tool) {
        Intent intent = this.createDefaultWebCreativeToolsIntent(tool);
        intent.putExtra("VIDEO_FOR_BACKGROUND_KEY", videoAsset);
        this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    private void startWebViewCreativeToolsActivity(Uri videoUri, String tool) {
        Intent intent = this.createDefaultWebCreativeToolsIntent(tool);
        intent.putExtra("VIDEO_URI_FOR_BACKGROUND_KEY", videoUri);
        this.startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    /**
     * Copies one picked image into cache and opens web tools with it as the only background. The
     * task is static and holds the activity through a WeakReference, so a finished activity can be
     * collected while the copy runs. getAddItemsActivity is checked at each stage.
     */
    private static class HandleImageAssetTask extends AsyncTask<Void, Void, String> {

        private MaterialDialog mDialog;
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private Uri mImageUri;

        @Override
        protected void onCancelled() {
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPreExecute() {
            // The dialog and the orientation lock are set only when the activity is still alive.
            // onPostExecute and onCancelled dismiss and unlock them.
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity != null) {
                Utils.setActivityOrientationLocked(true, addItemsActivity);
                this.mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
                this.mDialog.setCancellable(false);
            }
        }

        private HandleImageAssetTask(AddItemsActivity activity, Uri imageUri) {
            this.mWeakAddItemsActivity = new WeakReference<>(activity);
            this.mImageUri = imageUri;
        }

        /**
         * Returns null both when the activity has been collected and when it is finishing, so no
         * stage starts work for a closing screen.
         */
        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity activity = this.mWeakAddItemsActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            } else {
                return null;
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            AddItemsActivity activity = this.getAddItemsActivity();
            if (activity == null) {
                return null;
            } else {
                // The draft type is set before the copy. If the copy fails, only the failure alert
                // is shown.
                activity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                return FileUtils.saveImageUriToCache(activity, this.mImageUri);
            }
        }

        @Override
        protected void onPostExecute(String localPath) {
            // The dialog is dismissed and orientation unlocked before the liveness check, so both
            // are undone even when nothing else happens.
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
            AddItemsActivity activity = this.getAddItemsActivity();
            if (activity == null) {
                return;
            } else if (localPath != null) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(localPath);
                activity.startWebViewCreativeToolsActivity(paths, "drawing");
            } else {
                DialogUtils.showAlert(activity, activity.getString(R.string.file_picker_upload_failed_title), activity.getString(R.string.file_picker_upload_failed_message));
            }
        }
    }

    /**
     * Checks the picked video's size and duration against the flag limits, then copies it to cache
     * for web tools. Any failure message is stored in fields, because doInBackground cannot show
     * dialogs; onPostExecute shows it.
     */
    private static class HandleVideoAssetTask extends AsyncTask<Void, Void, VideoInfoObject> {

        private MaterialDialog mDialog;
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private Uri mVideoUri;
        private String mErrorTitle;
        private String mErrorMessage;

        @Override
        protected void onCancelled() {
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity != null) {
                Utils.setActivityOrientationLocked(true, addItemsActivity);
                this.mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
                this.mDialog.setCancellable(false);
            }
        }

        private HandleVideoAssetTask(AddItemsActivity activity, Uri videoUri) {
            this.mWeakAddItemsActivity = new WeakReference<>(activity);
            this.mVideoUri = videoUri;
        }

        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity activity = this.mWeakAddItemsActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            } else {
                return null;
            }
        }

        @Override
        protected VideoInfoObject doInBackground(Void... voids) {
            VideoInfoObject videoInfoObject = null;
            Context context;

            if ((context = this.getAddItemsActivity()) == null) {
                return null;
            } else {
                try {
                    // Both limits are read up front so the messages below can quote them.
                    int overrideMaxVideoDuration = FeatureFlagManager.getInstance().evaluateMaxVideoDuration();
                    long maxVideoSizeInBytes = FeatureFlagManager.getInstance().evaluateMaxVideoSizeInBytes();
                    VideoUtils.VideoConstraintExceededType typeOfConstraintExceeded = VideoUtils.getConstraintExceededTypeFromUri(context, this.mVideoUri);
                    switch (typeOfConstraintExceeded) {
                        case SIZE:
                            long maxSizeInMb = maxVideoSizeInBytes / Constants.BYTES_PER_MEGABYTE;
                            mErrorTitle = context.getString(R.string.file_picker_upload_failed_title);
                            mErrorMessage = context.getString(R.string.dialog_video_size_limit_exceeded, maxSizeInMb);
                            break;
                        case DURATION:
                            int maxVideoDurationInMinutes = overrideMaxVideoDuration / 60;
                            mErrorTitle = context.getString(R.string.max_video_duration_and_size_exceeded_title);
                            mErrorMessage = context.getString(R.string.max_video_duration_and_size_exceeded_message, maxVideoDurationInMinutes, maxVideoDurationInMinutes);
                            break;
                        case ERROR:
                            // Thrown into the catch below, so metadata errors get the same generic
                            // failure message as copy errors.
                            throw new IOException("Could not retrieve video metadata");
                        case NONE:
                            // The only case that produces a non-null result. SIZE and DURATION
                            // return null with their own message.
                            videoInfoObject = VideoUtils.saveVideoToCacheAtUri(context, this.mVideoUri);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mErrorTitle = context.getString(R.string.file_picker_upload_failed_title);
                    mErrorMessage = context.getString(R.string.file_picker_upload_failed_message);
                    videoInfoObject = null;
                }
            }

            return videoInfoObject;
        }

        @Override
        protected void onPostExecute(VideoInfoObject infoObject) {
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            } else if (infoObject != null) {
                addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                CanvasAsset videoAsset = new CanvasAsset(infoObject, CanvasAsset.VideoOrigin.FILE_UPLOAD, true);
                addItemsActivity.startWebViewCreativeToolsActivity(videoAsset, "drawing");
            } else {
                // A null result shows an alert only when a message was stored. When the activity
                // was gone during doInBackground, no message is set and nothing is shown.
                if (mErrorTitle != null || mErrorMessage != null) {
                    DialogUtils.showAlert(addItemsActivity, mErrorTitle, mErrorMessage);
                }
            }
        }
    }

    /**
     * Renders the pages of a local PDF into JPEG images in cache, up to the
     * max-pages-creative-tools limit. Web tools then get the images as backgrounds plus the
     * original PDF path.
     */
    private static class HandleImportPdfOntoCanvasTask extends AsyncTask<Void, Void, ArrayList<String>> {

        private MaterialDialog mDialog;
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private String mLocalPathToFullPDF;
        private int mMaxPages;
        /**
         * Set when the PDF has more pages than mMaxPages, so onPostExecute can warn before opening
         * the tools.
         */
        private boolean mAddedTooManyPages;

        @Override
        protected void onCancelled() {
            this.mDialog.dismiss();
            if (this.mWeakAddItemsActivity.get() != null) {
                Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
            }
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity != null) {
                Utils.setActivityOrientationLocked(true, addItemsActivity);
                this.mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
                this.mDialog.setCancellable(false);
            }
        }

        private HandleImportPdfOntoCanvasTask(AddItemsActivity activity, String localPathToFullPDF) {
            this.mWeakAddItemsActivity = new WeakReference<>(activity);

            // The page limit is read once, on the creating thread, and used both for rendering and
            // in the warning text.
            int overriddenMaxPagesValue = FeatureFlagManager.getInstance().evaluateFlagForIntegerFeature("max-pages-creative-tools").intValue();
            this.mMaxPages = overriddenMaxPagesValue;
            this.mLocalPathToFullPDF = localPathToFullPDF;
        }

        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity activity = this.mWeakAddItemsActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            } else {
                return null;
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            if (this.getAddItemsActivity() == null) {
                return null;
            } else {
                File file = new File(this.mLocalPathToFullPDF);
                try (ParcelFileDescriptor parcelFileDescriptor =
                             ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor)) {
                    ArrayList<String> paths = new ArrayList<>();
                    int pageCount = renderer.getPageCount();

                    // With a limit of 10 and a 25-page PDF, the flag is set and the loop below
                    // renders pages 0 to 9 only.
                    if (pageCount > mMaxPages) {
                        mAddedTooManyPages = true;
                    }

                    for (int i = 0; i < pageCount; i++) {
                        if (i >= this.mMaxPages) {
                            break;
                        }

                        // Checked before each page so that onDestroy's cancel stops the work
                        // between pages and returns no paths.
                        if (isCancelled()) {
                            return null;
                        }

                        PdfRenderer.Page page = renderer.openPage(i);

                        int width = page.getWidth();
                        int height = page.getHeight();

                        // Full-size ARGB bitmap at the page's own dimensions. It is filled white
                        // first, so areas the page leaves undrawn come out white rather than
                        // transparent, which JPEG cannot store.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.WHITE);
                        // Null clip and transform render the whole page scaled to the whole
                        // bitmap.
                        page.render(bitmap, null , null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                        // Only the resized copy is saved as JPEG. The page is closed before the
                        // next openPage, because PdfRenderer allows only one open page at a time.
                        Bitmap resizedBitmap = ImageUtils.getResizedBitmap(bitmap);
                        paths.add(FileUtils.saveImageBitmapToCache(resizedBitmap, Bitmap.CompressFormat.JPEG));
                        page.close();

                        resizedBitmap.recycle();
                    }

                    return paths;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths) {
            this.mDialog.dismiss();
            if (this.mWeakAddItemsActivity.get() != null) {
                Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
            }
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();

            if (addItemsActivity == null) {
                return;
            } else if (paths != null) {

                // When pages were cut off, the tools open only from the alert's button callback,
                // after the user has seen that the first mMaxPages pages were kept.
                if (this.mAddedTooManyPages) {
                    DialogUtils.showAlert(addItemsActivity, addItemsActivity.getString(R.string.file_picker_too_many_pages_for_pdf_title, this.mMaxPages), addItemsActivity.getString(R.string.file_picker_too_many_pages_for_pdf_message, this.mMaxPages), view -> {
                        addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                        addItemsActivity.startWebViewCreativeToolsActivity(paths, this.mLocalPathToFullPDF, "drawing");
                    });
                } else {
                    addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                    addItemsActivity.startWebViewCreativeToolsActivity(paths, this.mLocalPathToFullPDF, "drawing");
                }
            } else {
                DialogUtils.showAlert(addItemsActivity, addItemsActivity.getString(R.string.file_picker_upload_failed_title), addItemsActivity.getString(R.string.file_picker_upload_failed_message));
            }
        }
    }

    /**
     * Handles a multi-select pick. The item count must not exceed max-pages-creative-tools, and
     * every item must be a supported image type before any copying starts. Each image is then
     * copied to cache. One failed copy fails the whole batch, and web tools receive the full list
     * of paths.
     */
    private static class HandleMultipleFileUploadTask extends AsyncTask<Void, Void, ArrayList<String>> {

        private MaterialDialog mDialog;
        private ContentResolver mContentResolver;
        private WeakReference<AddItemsActivity> mWeakAddItemsActivity;
        private ClipData mClipData;
        private String mErrorTitle;
        private String mErrorMessage;

        @Override
        protected void onCancelled() {
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
        }

        @Override
        protected void onPreExecute() {
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity != null) {
                Utils.setActivityOrientationLocked(true, addItemsActivity);
                this.mDialog = DialogUtils.showLoadingDialog(addItemsActivity);
                this.mDialog.setCancellable(false);
            }
        }

        private HandleMultipleFileUploadTask(AddItemsActivity activity, ClipData clipData) {
            this.mWeakAddItemsActivity = new WeakReference<>(activity);
            // The resolver is taken when the task is created, so type lookups in the background do
            // not need the activity.
            this.mContentResolver = activity.getContentResolver();
            this.mClipData = clipData;
        }

        private AddItemsActivity getAddItemsActivity() {
            AddItemsActivity activity = this.mWeakAddItemsActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            } else {
                return null;
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity == null) {
                return null;
            } else {

                int maxPages = FeatureFlagManager
                        .getInstance()
                        .evaluateFlagForIntegerFeature("max-pages-creative-tools").intValue();

                // With a limit of 10, picking 12 items fails at once with a message that quotes
                // 10.
                if (this.mClipData.getItemCount() > maxPages) {
                    this.mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                    this.mErrorMessage = addItemsActivity.getString(R.string.file_picker_too_many_images_message, maxPages);
                    return null;
                }

                for (int i = 0; i < this.mClipData.getItemCount(); i++) {
                    if (isCancelled()) {
                        return null;
                    }

                    ClipData.Item item = this.mClipData.getItemAt(i);
                    String type = this.mContentResolver.getType(item.getUri());
                    // All types are checked in a first pass, so a single unsupported item rejects
                    // the batch before any file is copied.
                    if (!Arrays.asList(Constants.SUPPORTED_IMAGE_TYPES).contains(type)) {
                        this.mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                        this.mErrorMessage = addItemsActivity.getString(R.string.file_picker_wrong_types_message);
                        return null;
                    }
                }

                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < this.mClipData.getItemCount(); i++) {

                    if (isCancelled()) {
                        return null;
                    }

                    ClipData.Item item = this.mClipData.getItemAt(i);
                    // Second pass: the copy is done in pick order, so the path list keeps the
                    // order the user chose.
                    String path = FileUtils.saveImageUriToCache(addItemsActivity, item.getUri());
                    if (path != null) {
                        paths.add(path);
                    } else {
                        // A single failed copy discards the paths copied so far and returns null
                        // with the generic failure message.
                        this.mErrorTitle = addItemsActivity.getString(R.string.file_picker_upload_failed_title);
                        this.mErrorMessage = addItemsActivity.getString(R.string.file_picker_upload_failed_message);
                        return null;
                    }
                }

                return paths;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> paths) {
            this.mDialog.dismiss();
            Utils.setActivityOrientationLocked(false, this.mWeakAddItemsActivity.get());
            AddItemsActivity addItemsActivity = this.getAddItemsActivity();
            if (addItemsActivity == null) {
                return;
            } else if (paths != null) {
                addItemsActivity.mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
                addItemsActivity.startWebViewCreativeToolsActivity(paths, "drawing");
            } else {
                // As in the video task, the alert shows only when doInBackground stored a message.
                // A gone activity or a cancellation leaves both fields null.
                if (mErrorTitle != null || mErrorMessage != null) {
                    DialogUtils.showAlert(addItemsActivity, mErrorTitle, mErrorMessage);
                }
            }
        }
    }
}
