/*
 * Shows the draft being composed and sends the user to editing screens and then on toward upload.
 * Each onResume reads mDraftItem, picks a configure method for its kind (a drawing video takes
 * precedence over the plain type), fills the matching views, and shows only the toolbar buttons
 * that kind supports. The caption, note, drawing, label and audio buttons start child activities,
 * and onActivityResult records what came back. Audio can't be recorded while a recording or a
 * drawing video exists, and drawing or labelling can't start while a drawing video exists, so
 * ComposeItemDelegate first prompts for deletion and then calls back with the action to resume.
 * The done and draft buttons lead to goToNextStep, which uploads or opens tagging or folder
 * screens whose success finishes this activity with their result.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.i;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;
import seesaw.shadowpuppet.co.seesaw.views.NotebookTextView;
import seesaw.shadowpuppet.co.seesaw.views.PDFReader;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * Implements both delegate callbacks so the deletion prompts can report back here;
 * initializeComposeItemDelegate registers this activity for them.
 */
public class ComposeItemActivity extends ComposeItemBaseActivity implements ComposeItemDelegate.OnDeleteAudioButtonClicked, ComposeItemDelegate.OnDeleteVideoDrawingButtonClicked {

    /**
     * Intent extra key under which showDrawingView passes LABEL or DRAWING to
     * ComposeItemDrawingActivity.
     */
    public static final String SELECTED_TOOL = "selected_tool";

    /**
     * Toolbar buttons a draft kind may show. configureToolBar maps each constant to one button id,
     * and LABEL and DRAWING also travel as the SELECTED_TOOL extra.
     */
    public enum ToolbarAnnotationType {
        ROTATION,
        AUDIO,
        DRAWING,
        CAPTION,
        LABEL,
        NOTE

    }

    // region XMLViews
    private ImageView mMainImageView = null;
    /**
     * Shown for video and drawing-video drafts, and hidden again once a drawing video is deleted.
     */
    private ImageButton mVideoPlayButton;
    private TextView mTextView;
    private AudioPlayerView mAudioPlayer;
    /**
     * setupAudioPlayer and the delete-audio callback show or hide this wrapper, not the player
     * itself.
     */
    private View mAudioPlayerWrapperView;
    private ScrollView mNoteBookScrollView;
    private NotebookTextView mNoteBookTextView;
    private TextView mAttachmentTextView;

    // PDF Views
    private View mPdfViewHolder;
    private PDFReader mPdfView;
    private TextView mPageLabel;
    /**
     * Null until a PDF draft is set up; showPdfPage returns early while it is null.
     */
    private Document mPDFDocument = null;

    // endregion

    private View mProgressView;
    /**
     * Runs the delete-audio and delete-drawing-video prompts and calls back into the deletion
     * handlers at the end of this class.
     */
    private ComposeItemDelegate mComposeItemDelegate;
    /**
     * Kept only so onDestroy can cancel a refresh still pending from
     * refreshDashboardInfoAndContinue.
     */
    private NetworkAdaptor.APICallback mRefreshDashboardCallback;

    /**
     * Makes a new drawing open the drawing screen automatically just once. It is saved in
     * onSaveInstanceState and set again when a drawing result arrives, so neither recreation nor a
     * return from the drawing screen reopens it.
     */
    private boolean _mHasShownDrawingInitially = false;

    //////////////////
    // Activity Lifecycle
    //////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_item);

        // Runs before setupPDFView can open a document, since onResume only follows onCreate.
        PDFUtils.initReader(this);

        // find views
        mMainImageView = (ImageView) findViewById(R.id.main_image);
        mVideoPlayButton = (ImageButton) findViewById(R.id.video_play_button);
        mTextView = (TextView) findViewById(R.id.item_text_view);
        mAudioPlayer = (AudioPlayerView) findViewById(R.id.audio_player);
        mAudioPlayerWrapperView = findViewById(R.id.audio_player_wrapper_view);
        mNoteBookScrollView = (ScrollView) findViewById(R.id.notebook_text_view_scroll_view);
        mNoteBookTextView = (NotebookTextView) findViewById(R.id.notebook_text_view);
        mAttachmentTextView = (TextView) findViewById(R.id.attachment_description_label);
        mPdfViewHolder = findViewById(R.id.item_pdf_view_holder);
        mPdfView = (PDFReader) findViewById(R.id.pdf_view);
        mPageLabel = (TextView) findViewById(R.id.pdf_page_label);

        // The delegate must exist before onResume, because the drawing and audio tap handlers may
        // call it.
        initializeComposeItemDelegate();

        // A restored instance keeps the shared compose session and the drawing flag; only a fresh
        // start resets the ComposeItemSession singleton.
        if (savedInstanceState != null) {
            _mHasShownDrawingInitially = savedInstanceState.getBoolean("mHasShownDrawingInitially", false);
        } else {
            ComposeItemSession.getInstance().reset();
        }

        // Reads mDraftItem.attachmentType, so the base class must have set mDraftItem by this
        // point.
        setupRightToolbar();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, rotating the device on a new drawing would reopen the drawing screen
        // through configureDrawingType.
        outState.putBoolean("mHasShownDrawingInitially", _mHasShownDrawingInitially);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The main image stays hidden until a load succeeds in updateMainImageViewWithResource;
        // kinds with no image never show it.
        mMainImageView.setVisibility(View.INVISIBLE);
        DraftItem.DraftItemType draftItemType = mDraftItem.draftItemType;

        // Runs on every resume, including returns from child activities, so the views reflect
        // edits made there. A drawing video is checked before draftItemType, so it always gets the
        // drawing-video layout whatever its type.
        if (mDraftItem.isDrawingVideo()) {
            configureDrawingVideoType();
        } else {
            switch (draftItemType) {
                case Image:
                    configureImageType();
                    break;
                case Video:
                    configureVideoType();
                    break;
                case Drawing:
                    configureDrawingType();
                    break;
                case Note:
                    configureNoteType();
                    break;
                case Link:
                    configureLinkType();
                    break;
                case PDF:
                    configurePDFType();
                    break;
                case Album:
                    configureAlbumType();
                    break;
                default:
                    // Any type value without a configure method stops here with an exception.
                    throw new RuntimeException();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy, while every field is still set.
        mComposeItemDelegate.cleanupDrawingVideos();
        cleanUpPdf();
        Global.a();
        // mProgressView is non-null only while an indicator is displayed, because hiding it nulls
        // the field.
        if (mProgressView != null) {
            setProgressViewHidden(true);
        }
        // Cancels the session refresh that a result from the upgrade screen may have started.
        if (mRefreshDashboardCallback != null) {
            mRefreshDashboardCallback.cancel();
        }
        super.onDestroy();
    }


    // region UI Configuration

    private boolean canEditDrawing() {
        // Example: no audio plus a drawing video of duration 0 gives true; any audio path, or a
        // drawing video with a positive duration, gives false. Only didTapAudioButton consults
        // this.
        return mDraftItem.audioPath == null && !hasDrawingVideo();
    }

    /**
     * Images are the only kind that offer ROTATION.
     */
    private void configureImageType() {
        // configure view
        setupImageView();
        setupTextView();
        setupAudioPlayer();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION, ToolbarAnnotationType.LABEL, ToolbarAnnotationType.ROTATION, ToolbarAnnotationType.AUDIO, ToolbarAnnotationType.DRAWING));
    }

    private void configureDrawingType() {
        // configure view
        setupImageView();
        setupTextView();
        setupAudioPlayer();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION, ToolbarAnnotationType.LABEL, ToolbarAnnotationType.AUDIO, ToolbarAnnotationType.DRAWING));
        // Opens the drawing screen once for a new drawing so the user lands on the canvas; edited
        // drawings and later resumes skip it.
        if (!_mHasShownDrawingInitially && mDraftItem.mode == DraftItem.DraftItemMode.NEW) {
            _mHasShownDrawingInitially = true;
            // The handler ignores its view argument, so null is passed.
            didTapDrawingButton(null);
        }
    }

    private void configureDrawingVideoType() {
        // configure view
        setupImageView();
        setupTextView();
        setupAudioPlayer();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION, ToolbarAnnotationType.LABEL, ToolbarAnnotationType.AUDIO, ToolbarAnnotationType.DRAWING));
        // Lets the user replay the recorded drawing video through didTapVideoPlayButton.
        mVideoPlayButton.setVisibility(View.VISIBLE);
    }

    private boolean hasDrawingVideo() {
        // A drawing video with duration 0 counts as none, so drawing, labelling and audio stay
        // open to the user until something is recorded.
        return mDraftItem.isDrawingVideo() && (mDraftItem.videoDuration > 0);
    }

    private void configureLinkType() {
        // configure view
        setupTextView();
        setupAudioPlayer();
        setupImageView();
        // Links also show their description, formatted into a string resource, under the content.
        setupAttachment();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION, ToolbarAnnotationType.AUDIO));
    }

    private void configurePDFType() {
        // configure view
        setupTextView();
        // PDFs get only a caption button, and the PDF view takes the place of the image and audio
        // views.
        setupPDFView();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION));
    }

    /**
     * Albums show their composed image but offer no rotation, drawing or label tools.
     */
    private void configureAlbumType() {
        // configure view
        setupImageView();
        setupTextView();
        setupAudioPlayer();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION, ToolbarAnnotationType.AUDIO));
    }

    /**
     * Notes use the notebook view instead of the image and caption views, and the NOTE button
     * edits the note text itself.
     */
    private void configureNoteType() {
        // configure view
        setupNotebookView();
        setupAudioPlayer();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.AUDIO, ToolbarAnnotationType.NOTE));
    }

    /**
     * Video drafts show a poster image and a play button and allow only a caption.
     */
    private void configureVideoType() {
        // configure view
        setupVideoPosterView();
        setupTextView();

        // configure toolbar
        configureToolBar(EnumSet.of(ToolbarAnnotationType.CAPTION));
    }

    /**
     * Sets each of the six buttons to VISIBLE or GONE on every call, so no button stays on from an
     * earlier configuration, and GONE also frees its layout space. An empty set hides all six.
     */
    public void configureToolBar(Set<ToolbarAnnotationType> toolbarButtons) {
        if (toolbarButtons.contains(ToolbarAnnotationType.ROTATION)) {
            findViewById(R.id.rotate_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rotate_button).setVisibility(View.GONE);
        }

        if (toolbarButtons.contains(ToolbarAnnotationType.AUDIO)) {
            findViewById(R.id.audio_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.audio_button).setVisibility(View.GONE);
        }

        if (toolbarButtons.contains(ToolbarAnnotationType.DRAWING)) {
            findViewById(R.id.drawing_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.drawing_button).setVisibility(View.GONE);
        }

        if (toolbarButtons.contains(ToolbarAnnotationType.CAPTION)) {
            findViewById(R.id.caption_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.caption_button).setVisibility(View.GONE);
        }

        if (toolbarButtons.contains(ToolbarAnnotationType.LABEL)) {
            findViewById(R.id.label_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.label_button).setVisibility(View.GONE);
        }

        if (toolbarButtons.contains(ToolbarAnnotationType.NOTE)) {
            findViewById(R.id.notebook_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notebook_button).setVisibility(View.GONE);
        }
    }
    // endregion

    //////////////////
    // Helpers
    //////////////////

    private void didTapDoneButton(boolean saveAsDraft) {
        // A new drawing with no saved drawing image is stopped here, before any draft or upload
        // path runs.
        if (mDraftItem.mode == DraftItem.DraftItemMode.NEW
                && mDraftItem.draftItemType == DraftItem.DraftItemType.Drawing
                && mDraftItem.drawingImageFileUrl == null) {
            DialogUtils.showAlert(ComposeItemActivity.this, "Empty Drawing", "Your drawing is empty. Please draw something before uploading.");
            return;
        }

        // When a draft needs an upgrade, the promo activity opens instead. Its result returns to
        // onActivityResult, which refreshes the session and then continues as a draft.
        if (saveAsDraft && DraftUtils.shouldShowUpgradeModalForDraftPost()) {
            Intent planPromoIntent = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT, Session.getInstance().getPlusInfo());
            startActivityForResult(planPromoIntent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        } else {
            // isDraft is written before goToNextStep so the next step, including an immediate
            // upload, sees it.
            mDraftItem.isDraft = saveAsDraft;
            goToNextStep();
        }
    }

    private void goToNextStep() {
        // The step after Compose depends on mDraftItem; any step other than the three handled here
        // does nothing.
        ComposeItemSession.ComposeItemStep nextStep = ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Compose);
        if (nextStep == ComposeItemSession.ComposeItemStep.Upload) {
            // Upload starts from here with no further screen.
            ComposeItemSession.uploadItem(mDraftItem, this);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Tagging) {
            // The tagging and folder screens get the draft through configIntent, and their
            // RESULT_OK finishes this activity with their data.
            Intent intent = new Intent(ComposeItemActivity.this, TagStudentActivity.class);
            configIntent(intent);
            startActivityForResult(intent, Constants.REQUEST_CODE_TAG_STUDENT_RESULT);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Folder) {
            Intent intent = AssignFolderAndSkillsActivity.getIntent(ComposeItemActivity.this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
            configIntent(intent);
            startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT);
        }
    }

    private void setupImageView() {
        // With no composed image URL nothing loads, no progress shows and the main image stays
        // hidden.
        if (mDraftItem.composedImageFileUrl != null) {
            setProgressViewHidden(false);
            // The load is submitted with a listener, and the callbacks below make the view
            // updates.
            mDraftItem.getComposedImage(this, true, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Both outcomes hide the progress view. A failure leaves the main image
                    // hidden. A submitted load reports on Glide's thread, so views change on the
                    // main thread.
                    runOnUiThread(() -> setProgressViewHidden(true));
                    // Returning false also lets Glide run its own failure handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    runOnUiThread(() -> updateMainImageViewWithResource(resource));
                    // Returning true tells Glide the listener has used the bitmap, so its target
                    // does not set it again.
                    return true;
                }
            });
        }
    }

    private void updateMainImageViewWithResource(Bitmap resource) {
        // Both load listeners call this on the main thread; it shows the image and hides the
        // progress indicator together.
        mMainImageView.setImageBitmap(resource);
        mMainImageView.setVisibility(View.VISIBLE);
        setProgressViewHidden(true);
    }

    private void setupVideoPosterView() {

        setProgressViewHidden(false);
        // Works like setupImageView, but loads the photo image as the poster and shows progress
        // without checking a URL first.
        mDraftItem.getPhotoImage(this, true, new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                runOnUiThread(() -> setProgressViewHidden(true));
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                runOnUiThread(() -> updateMainImageViewWithResource(resource));
                return true;
            }
        });
        // The play button appears at once without waiting for the poster.
        mVideoPlayButton.setVisibility(View.VISIBLE);
    }

    private void setupTextView() {
        String text = mDraftItem.textAnnotation;
        // A null or empty caption hides the label entirely.
        if (text != null && text.length() > 0) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(mDraftItem.textAnnotation);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    private void setupAudioPlayer() {

        if (mDraftItem.audioPath != null) {
            // The player is reset before setup because onResume may reconfigure the same view with
            // a new or changed recording.
            mAudioPlayer.prepareForReuse();
            mAudioPlayerWrapperView.setVisibility(View.VISIBLE);
            mAudioPlayer.setup(mDraftItem.audioDuration, mDraftItem.audioPath);
        } else {
            mAudioPlayerWrapperView.setVisibility(View.GONE);
        }
    }

    private void setupNotebookView() {
        mNoteBookScrollView.setVisibility(View.VISIBLE);
        // Shown for every note, even when textAnnotation is null or empty.
        mNoteBookTextView.setText(mDraftItem.textAnnotation);
    }

    private void setupAttachment() {
        // The link description is inserted into the link_or_pdf_text string resource.
        mAttachmentTextView.setText(String.format(getString(R.string.link_or_pdf_text), mDraftItem.linkDescription));
        mAttachmentTextView.setVisibility(View.VISIBLE);
    }

    private void setupPDFView() {

        // onResume calls this each time, so any reader opened before is closed first.
        cleanUpPdf();
        mPdfViewHolder.setVisibility(View.VISIBLE);

        mPDFDocument = new Document();

        mPDFDocument.a(mDraftItem.pdfFileUrl, "");
        // Page changes update the fading page label and URI taps open through Utils.openURL; the
        // other callbacks do nothing.
        mPdfView.PDFOpen(mPDFDocument, false, new PDFReader.PDFReaderListener() {
            @Override
            public void OnPageChanged(int pageNumber) {
                showPdfPage(pageNumber);
            }

            @Override
            public void OnOpenURI(String url) {
                Utils.openURL(ComposeItemActivity.this, url);
            }

            // currently unimplemented
            public void OnAnnotClicked(i view, Page.a_2 annot) {
            }

            public void OnSelectEnd(String text) {
            }

            public void OnPageModified(int pageno) {
            }

            public void OnOpen3D(String jsonOptions) {
            }

            public void OnOpenAttachment(String jsonOptions) {
            }

            public void OnOpenMovie(String jsonOptions) {
            }

            public void OnOpenSound(int[] cropRect, String jsonOptions) {
            }

            public void OnOpenJS(String script) {
            }

            public void OnZoomStart() {
            }

            public void OnZoomEnd() {
            }
        });
    }

    private void cleanUpPdf() {
        // Both null checks allow calls before any PDF was opened, as from onDestroy for a non-PDF
        // draft. The view is closed before the document it shows.
        if (mPdfView != null) {
            mPdfView.PDFClose();
        }

        if (mPDFDocument != null) {
            mPDFDocument.b();
        }
    }

    private void setupRightToolbar() {

        // The green check submits without saving as a draft.
        RightToolbarButtonHolder doneButtonHolder = createGreenCheckButtonHolder(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDoneButton(false);
            }
        });
        // The draft button runs the same done path with saveAsDraft set to true.
        RightToolbarButtonHolder draftButtonHolder = DraftUtils.createDraftButtonHolder(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The class-code alert runs before any draft save; the save continues only through
                // the callback.
                DraftUtils.showClassCodeDraftAlertOrContinue(ComposeItemActivity.this, new FunctionUtils.SimpleCallback() {
                    @Override
                    public void apply() {
                        didTapDoneButton(true);
                    }
                });
            }
        });

        // Whether the draft button may appear depends on whether the draft has an attachment type.
        boolean showDraftButton = DraftUtils.canShowDraftButton(mDraftItem.attachmentType != null);
        if (showDraftButton) {
            // The draft button is placed before the done button.
            setToolbarRightButtonsWithHolders(Arrays.asList(draftButtonHolder, doneButtonHolder));
        } else {
            setToolbarRightButtonWithHolder(doneButtonHolder);
        }
    }

    private void showPdfPage(int pageNumber) {
        // Page events that arrive with no document are ignored.
        if (mPDFDocument == null) {
            return;
        }
        // Cancelling first makes each page change restart the fade, instead of letting a running
        // fade hide the new text.
        mPageLabel.animate().cancel();
        // pageNumber is zero-based here, so the first page shows as 1 before the slash.
        mPageLabel.setText(String.format("%d/%d", pageNumber + 1, mPDFDocument.d()));
        mPageLabel.setAlpha(1);
        // The label stays fully visible for 2000 ms and then fades to transparent.
        mPageLabel.animate().setStartDelay(2000).alpha(0).start();
    }

    private void showDrawingView(boolean isLabel) {
        // Labels and drawings share one activity. SELECTED_TOOL picks its starting tool, and its
        // result sets the update flags in onActivityResult.
        Intent intent = new Intent(this, ComposeItemDrawingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        configIntent(intent);
        if (isLabel) {
            intent.putExtra(SELECTED_TOOL, ToolbarAnnotationType.LABEL);
        } else {
            intent.putExtra(SELECTED_TOOL, ToolbarAnnotationType.DRAWING);
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_DRAWING_ACTIVITY_RESULT);
    }

    private void setProgressViewHidden(boolean isHidden) {
        // Hiding dismisses the indicator and nulls the field, which onDestroy checks; showing
        // stores the new indicator from ViewUtils.
        if (isHidden) {
            ViewUtils.dismissIndeterminateProgressBar(mProgressView);
            mProgressView = null;
        } else {
            mProgressView = ViewUtils.displayIndeterminateProgressBar(this);
        }
    }

    private void startComposeItemAudioActivity() {
        Intent intent = new Intent(ComposeItemActivity.this, ComposeItemAudioActivity.class);
        configIntent(intent);
        // No transition animation, the same as when opening the drawing screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, Constants.REQUEST_CODE_AUDIO_RECORDING_RESULT);
    }

    private void startRecordingAction(ComposeItemDelegate.DrawingRecordingActionToTake nextAction) {
        // ACTION_RECORD_NOTHING, from deleting a recording alone, starts nothing. Other actions go
        // back through the tap handlers, so their checks run again.
        if (nextAction == ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_AUDIO) {
            didTapAudioButton(null);
        } else if (nextAction == ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_VIDEO_DRAWING) {
            didTapDrawingButton(null);
        }
    }

    private void initializeComposeItemDelegate() {
        // Registers this activity for both deletion-dialog results.
        mComposeItemDelegate = new ComposeItemDelegate(this);
        mComposeItemDelegate.setOnDeleteAudioButtonClickListener(this);
        mComposeItemDelegate.setOnDeleteVideoDrawingButtonClickListener(this);
    }

    //////////////////
    // UI Events
    //////////////////

    public void didTapCaptionButton(View view) {
        // No result branch handles this request; the caption shown comes from
        // mDraftItem.textAnnotation when onResume runs setupTextView.
        Intent intent = new Intent(ComposeItemActivity.this, TextEditActivity.class);
        configIntent(intent);
        startActivityForResult(intent, Constants.REQUEST_CODE_TEXT_EDIT_RESULT);
    }

    public void didTapLabelButton(View view) {
        // A drawing video must be deleted before labelling; confirming the prompt continues
        // through startRecordingAction to didTapDrawingButton.
        if (hasDrawingVideo()) {
            mComposeItemDelegate.showDeleteVideoDrawingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_VIDEO_DRAWING);
        } else {
            showDrawingView(true);
        }
    }

    public void didTapDrawingButton(View view) {
        // The same rule applies to drawing: an existing drawing video is offered for deletion
        // first.
        if (hasDrawingVideo()) {
            mComposeItemDelegate.showDeleteVideoDrawingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_VIDEO_DRAWING);
        } else {
            showDrawingView(false);
        }
    }

    public void didTapNotebookButton(View view) {

        Intent intent = new Intent(ComposeItemActivity.this, NoteEditActivity.class);
        configIntent(intent);
        // The current note goes in under "text", and the edited text comes back under "text_key"
        // in onActivityResult.
        intent.putExtra("text", mDraftItem.textAnnotation);
        intent.putExtra(BaseActivity.ANIMATION_TYPE, BaseActivity.ANIMATION_TYPE_NONE);
        startActivityForResult(intent, Constants.REQUEST_CODE_COMPOSE_NOTE);
    }

    public void didTapAudioButton(View view) {
        // Example: with an audio recording present, the delete-audio prompt appears; with only a
        // drawing video, the delete-video prompt; with neither, microphone permission is requested
        // and the recorder opens once it is granted.
        if (canEditDrawing()) {
            // If the system must ask, the grant arrives in onRequestPermissionsResult, which opens
            // the recorder the same way.
            AppPermissionsUtils.requestMicrophonePermission(this, () -> startComposeItemAudioActivity());
        } else {
            if (mDraftItem.audioPath != null) {
                mComposeItemDelegate.showDeleteAudioRecordingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_AUDIO);
            } else {
                mComposeItemDelegate.showDeleteVideoDrawingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_AUDIO);
            }

        }
    }

    public void didTapRotateButton(View view) {
        // An AsyncTask instance can run only once, so each tap creates a new task.
        new RotateImageTask().execute();
    }

    public void didTapVideoPlayButton(View view) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        // The player gets the draft's mainComponentUriString as its video URL.
        intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, mDraftItem.mainComponentUriString);
        startActivity(intent);
    }

    public void didTapDeleteAudioRecording(View view) {
        // Deletes without recording anything next, so after confirmation only the player is
        // hidden.
        mComposeItemDelegate.showDeleteAudioRecordingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_NOTHING);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // This may be called while mDraftItem is still null, and then the title is empty.
        if (mDraftItem == null) {
            return "";
        } else if (mDraftItem.isAttachment()) {
            return AttachmentUtils.getToolbarTitleForAttachmentType(this, mDraftItem);
        } else {
            return getString(R.string.title_activity_compose_item);
        }
    }

    //////////////////
    // Activity Results
    //////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tagging and folder results close this screen and pass their result up the chain.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_TAG_STUDENT_RESULT) {
                setResult(resultCode, data);
                finish();
            } else if (requestCode == Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT) {
                setResult(resultCode, data);
                finish();
            } else if (requestCode == Constants.REQUEST_CODE_COMPOSE_NOTE && data != null) {
                // The returned note text replaces the annotation and updates the visible notebook
                // text at once.
                String noteText = data.getStringExtra("text_key");
                mDraftItem.textAnnotation = noteText;
                mNoteBookTextView.setText(noteText);
            } else if (requestCode == Constants.REQUEST_CODE_DRAWING_ACTIVITY_RESULT) {
                // After any drawing result, the drawing, photo and label images are all marked
                // updated, and the video too for a drawing video.
                _mHasShownDrawingInitially = true;
                mDraftItem.drawingImageAction = DraftItem.DraftItemEditType.UPDATE;
                mDraftItem.photoImageAction = DraftItem.DraftItemEditType.UPDATE;
                mDraftItem.labelImageAction = DraftItem.DraftItemEditType.UPDATE;
                if (mDraftItem.isDrawingVideo()) {
                    mDraftItem.videoAction = DraftItem.DraftItemEditType.UPDATE;
                }
            }
        } else if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE && data != null) {
            refreshDashboardInfoAndContinue();
        }
    }

    private void refreshDashboardInfoAndContinue() {
        // The returned callback is kept so onDestroy can cancel it.
        mRefreshDashboardCallback = Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
                // A loading dialog covers the merge of the refreshed dashboard info.
                showLoadingDialog(false);
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                // Only a successful merge saves the item as a draft and continues the flow; a
                // failure shows the error and leaves the user on this screen.
                mDraftItem.isDraft = true;
                dismissLoadingDialog();
                goToNextStep();
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                DialogUtils.showApiError(ComposeItemActivity.this, error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. It asks first, and only the red delete button
        // finishes it.
        final MaterialDialog materialDialog = new MaterialDialog(this);
        if (mDraftItem.mode == DraftItem.DraftItemMode.NEW) {
            // The title depends on whether the item is new or being edited.
            materialDialog.setTitle(R.string.title_cancel_new_compose_item);
        } else {
            materialDialog.setTitle(R.string.title_cancel_edit_compose_item);
        }
        materialDialog.setPositiveButton(getString(R.string.delete), ContextCompat.getColor(this, R.color.bright_red),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        materialDialog.dismiss();
                        finish();
                    }
                });

        materialDialog.setNegativeButton(getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        materialDialog.dismiss();
                    }
                });

        materialDialog.show();
    }


    //////////////////
    // Runtime Permissions
    //////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled here; a grant opens the audio recorder.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_RECORD_AUDIO_PERMISSION) {
            AppPermissionsUtils.handleMicrophonePermissionResult(this, grantResults, () -> startComposeItemAudioActivity(), null);
        }
    }


    //////////////////
    // Audio/Video Deletion Prompt
    //////////////////

    @Override
    public void deleteAudioNegativeButtonClicked() {
        // Nothing to do!
    }

    @Override
    public void deleteAudioPositiveButtonClicked(ComposeItemDelegate.DrawingRecordingActionToTake nextAction) {
        // Hide the audio player
        mAudioPlayerWrapperView.setVisibility(View.GONE);
        // The player is hidden before continuing, so it does not stay on screen for a deleted
        // recording.
        startRecordingAction(nextAction);
    }

    @Override
    public void deleteVideoDrawingNegativeButtonClicked() {
        // Nothing to do!
    }

    @Override
    public void deleteVideoDrawingPositiveButtonClicked(ComposeItemDelegate.DrawingRecordingActionToTake nextAction) {
        // Hide the video play button
        mVideoPlayButton.setVisibility(View.GONE);
        // The play button is hidden before continuing, since the drawing video it plays was
        // deleted.
        startRecordingAction(nextAction);
    }

    /**
     * Rotates the draft's composed, photo and drawing images off the main thread behind a loading
     * dialog, then shows the new composed image.
     */
    private class RotateImageTask extends AsyncTask<Void, Void, Bitmap> {

        private MaterialDialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = DialogUtils.showLoadingDialog(ComposeItemActivity.this, "Rotating...", null);
            // Not cancellable, so the user cannot act on the draft while its images are being
            // replaced.
            mDialog.setCancellable(false);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // rotate each of the images
            Matrix matrix = new Matrix();
            // -90 degrees turns each image a quarter turn counterclockwise, so a 400x300 bitmap
            // becomes 300x400. The same matrix is used for all three images.
            matrix.postRotate(-90);

            Bitmap currentImage = mDraftItem.getComposedImage(ComposeItemActivity.this, false, null);
            // The last argument turns on filtering, which smooths the resampled pixels.
            Bitmap rotatedMainImage = Bitmap.createBitmap(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), matrix, true);
            mDraftItem.setComposedImage(rotatedMainImage);

            Bitmap photoImage = mDraftItem.getPhotoImage(ComposeItemActivity.this, false, null);
            // The photo and drawing images may be absent and are skipped when null; the composed
            // image is used without a check.
            if (photoImage != null) {
                Bitmap rotatedPhotoImage = Bitmap.createBitmap(photoImage, 0, 0, photoImage.getWidth(), photoImage.getHeight(), matrix, true);
                mDraftItem.setPhotoImage(rotatedPhotoImage);
            }

            Bitmap drawingImage = mDraftItem.getDrawingImage(ComposeItemActivity.this, false, null);
            if (drawingImage != null) {
                Bitmap rotatedDrawingImage = Bitmap.createBitmap(drawingImage, 0, 0, drawingImage.getWidth(), drawingImage.getHeight(), matrix, true);
                mDraftItem.setDrawingImage(rotatedDrawingImage);
            }

            // The result is read back through the draft after setComposedImage rather than taken
            // from rotatedMainImage.
            return mDraftItem.getComposedImage(ComposeItemActivity.this, false, null);
        }

        @Override
        protected void onPostExecute(Bitmap composedImage) {
            // Runs on the main thread, so the dialog and the main image can be updated directly.
            mDialog.dismiss();
            mMainImageView.setImageBitmap(composedImage);
            // Only the photo image action is marked updated here.
            mDraftItem.photoImageAction = DraftItem.DraftItemEditType.UPDATE;
        }
    }
}
