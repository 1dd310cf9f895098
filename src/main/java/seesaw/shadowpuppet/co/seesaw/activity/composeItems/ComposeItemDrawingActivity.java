/*
 * Runs the full-screen drawing editor for a draft item: the user draws, erases or places labels
 * over a blank white canvas or a loaded background photo, and can record the drawing session as a
 * video. onCreate builds the views and listeners, then fetchImages sizes the canvas and hands off
 * to getDrawingOverlay, which restores any saved drawing and labels and syncs the footer tool
 * buttons. The colour seek bar samples a rendered gradient bitmap, and the record button drives a
 * DrawingRecordingManager whose state callbacks update the title, timer label and wake lock. On
 * finish, a background task composes the final bitmaps into the draft item, stores it as the
 * result and closes the screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.google.common.collect.Lists;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.BuildConfig;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.recording.AVTimekeeper;
import seesaw.shadowpuppet.co.seesaw.activity.recording.DrawingRecordingManager;
import seesaw.shadowpuppet.co.seesaw.activity.recording.ToggleImageView;
import seesaw.shadowpuppet.co.seesaw.analytics.Analytics;
import seesaw.shadowpuppet.co.seesaw.analytics.AnalyticsAttributes;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalUtil;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.MemoryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingDecalController;
import seesaw.shadowpuppet.co.seesaw.views.DrawingView;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * Implements several callback interfaces. Global layout builds the colour bitmap once the seek bar
 * has a size. Recording state changes and timer ticks come from the recording manager. Touch
 * events come from the drawing view. Label transform changes come from the label layer.
 */
@SuppressLint("LongLogTag")
public class ComposeItemDrawingActivity extends ComposeItemBaseActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        DrawingRecordingManager.StateChangeListener, DrawingView.DrawingViewEvent, AVTimekeeper.ElapsedRecordingTimerListener,
        DrawingDecalController.LabelActionListener {
    /**
     * Also passed as the wake lock tag in preventDeviceFromSleeping, so acquire and release use
     * the same key.
     */
    private static final String LOG_TAG = "ComposeItemDrawingActivity";

    /**
     * Stroke widths picked by row index in didTapPenWidthButton; their order in penWidthValues
     * matches the dialog rows.
     */
    private static final int PEN_WIDTH_SMALL = 2;
    private static final int PEN_WIDTH_MEDIUM = 8;
    private static final int PEN_WIDTH_LARGE = 20;
    private static final int PEN_WIDTH_EXTRA_LARGE = 45;
    /**
     * Handles the delete-audio dialog, the unrecorded-drawings warning and cleanup of earlier
     * drawing videos for this screen.
     */
    private ComposeItemDelegate mComposeItemDelegate;

    private RadioButton mPencilButton;
    private RadioButton mEraserButton;
    private RadioButton mLabelButton;

    private Button mEraseAllButton;
    private ImageButton mPenWidthButton;

    private SegmentedGroup mDrawingToolGroup;
    private DrawingView mDrawingView;
    private ImageView mImageView;
    private TextView mElapsedTimeView;

    private CircularProgressBar mProgressBar;

    private VerticalSeekBar mColorSeekBar;
    private View mColorIndicator;
    private ToggleImageView mRecordButton;
    /**
     * Offscreen copy of the colour gradient, sampled when the seek bar moves. It stays null until
     * the seek bar has a non-zero size, and until then colour picks are ignored.
     */
    private Bitmap mSeekBarBitmap;

    /**
     * Created in initializeRecordButton during onCreate, before any touch or recording callback
     * can fire.
     */
    private DrawingRecordingManager mRecordingManager;
    /**
     * Filled with the image view size for a blank canvas, or the fitted background size for a
     * photo. Saved drawing overlays are later scaled to it.
     */
    private Size mCanvasSize;
    /**
     * Decides in finishProcessingDrawing whether the draft is saved as an Image or a Drawing. It
     * is set as soon as a background URL exists, even if loading that background fails.
     */
    private boolean mHasBackground;

    /**
     * Becomes true when the user touches the canvas while a recording is paused and under its
     * limit. didTapFinish then shows a warning instead of saving.
     */
    private boolean mAlertUserAboutUnrecordedDrawings;
    /**
     * Written to the instance state under "IS_SAVING" so a recreated activity shows the saving UI
     * again; it also makes the back button do nothing.
     */
    private boolean mIsSaving;
    private View mProgressView;
    /**
     * Set by startRecording on any start, resume or cancel. It picks the video or still-image save
     * path, the back-dialog wording and whether onDestroy releases the wake lock.
     */
    private boolean mHasStartedDrawingRecording;

    /**
     * Must run before setListeners, since every listener there targets fields assigned here.
     */
    private void initializeViews() {
        setContentView(R.layout.activity_compose_item_drawing);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        mDrawingToolGroup = (SegmentedGroup) findViewById(R.id.drawing_mode_segmented_control);
        mPencilButton = (RadioButton) findViewById(R.id.pencil_segmented_button);
        mEraserButton = (RadioButton) findViewById(R.id.eraser_segmented_button);
        mLabelButton = (RadioButton) findViewById(R.id.labels_segmented_button);

        mDrawingView = (DrawingView) findViewById(R.id.drawing_view);
        mImageView = (ImageView) findViewById(R.id.main_image);
        mElapsedTimeView = (TextView) findViewById(R.id.recording_time_label);
        mProgressBar = (CircularProgressBar) findViewById(R.id.saving_progress);

        mColorSeekBar = (VerticalSeekBar) findViewById(R.id.color_seek_bar);
        mColorIndicator = findViewById(R.id.color_indicator);
        mRecordButton = (ToggleImageView) findViewById(R.id.rec_button);
        mEraseAllButton = (Button) findViewById(R.id.eraser_all_button);
        mPenWidthButton = (ImageButton) findViewById(R.id.pen_size_button);

        // Passes this activity as the label listener, which is how labelTransformStateDidChange
        // gets called.
        mDrawingView.setupLabelLayer(this);

        androidx.emoji.text.EmojiCompat.Config delegate = new androidx.emoji.bundled.BundledEmojiCompatConfig(this);
        delegate.a(true);
        androidx.emoji.text.EmojiCompat.a(delegate);

        Intent intentExtras = getIntent();
        // Only a LABEL annotation type selects label mode; any other value in the extra selects
        // draw mode, and with no extra the drawing view keeps its own default.
        if (intentExtras.hasExtra("selected_tool")) {
            ComposeItemActivity.ToolbarAnnotationType activeTool = (ComposeItemActivity.ToolbarAnnotationType) intentExtras.getSerializableExtra("selected_tool");
            DrawingView.ControlMode activeControlMode = getActiveToolForAnnotationType(activeTool);
            mDrawingView.setControlMode(activeControlMode);

        }

        int sg_tint_color = getResources().getColor(R.color.blue_button_color);
        mDrawingToolGroup.setTintColor(sg_tint_color);
        // Restores strokes kept in the session singleton by onSaveInstanceState, so they survive
        // recreation of the activity.
        mDrawingView.setNormalizedPaths(ComposeItemSession.getInstance().getNormalizedDrawingPaths());

        configureColorSeekBar();

        // A tap on the background image, rather than on a label, deselects all labels.
        mImageView.setOnClickListener((view) -> {
            mDrawingView.deactivateLabels();
        });

    }

    /**
     * The title is empty until the base class has a draft item. Attachments use a title for their
     * type; everything else gets the generic drawing title.
     */
    @Override
    protected String getToolbarCenterTitle() {
        if (mDraftItem == null) {
            return "";
        }

        if (mDraftItem.isAttachment()) {
            return AttachmentUtils.getToolbarTitleForAttachmentType(this, mDraftItem);
        } else {
            return getString(R.string.title_activity_create_drawing);
        }
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    private void setDrawingViewTouchListener() {
        mDrawingView.registerDrawingViewEventListener(this);
    }

    /**
     * The seek bar track shows the same gradient that generateSeekBarBitmap renders, so the colour
     * under the thumb is the colour that is picked.
     */
    private void configureColorSeekBar() {
        mColorSeekBar.setProgressDrawable(buildSeekBarBackgroundPaint());
    }

    /**
     * The shader factory is asked for a shader each time the drawable's size is known. The
     * gradient is therefore always stretched over the current bounds, whether it is the on-screen
     * track or the offscreen bitmap.
     */
    private PaintDrawable buildSeekBarBackgroundPaint() {
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Runs from (0,0) to (width,height) with null positions, so the 23 colours are
                // spread evenly along the diagonal, and REPEAT tiles them past either end.
                LinearGradient linearGradient = new LinearGradient(0, 0, width, height,
                        new int[]{
                                Color.argb(255, 245, 255, 18),  // Yellow
                                Color.argb(255, 245, 181, 18),
                                Color.argb(255, 255, 77, 28), // redish Orange
                                Color.argb(255, 206, 5, 15),  // red
                                Color.argb(255, 143, 3, 255), // Purple
                                Color.argb(255, 255, 92, 217),
                                Color.argb(255, 255, 145, 117),
                                Color.argb(255, 117, 122, 255),
                                Color.argb(255, 37, 35, 158),  // Indigo
                                Color.argb(255, 0, 50, 154), // Dark blue
                                Color.argb(255, 0, 45, 227), // Blue
                                Color.argb(255, 59, 181, 255), // Light Blue
                                Color.argb(255, 97, 224, 255),
                                Color.argb(255, 120, 240, 41),
                                Color.argb(255, 52, 205, 52),

                                Color.argb(255, 40, 225, 10),  // Green
                                Color.argb(255, 22, 132, 35),  // Forest green
                                Color.argb(255, 149, 96, 53),  // Brown
                                Color.argb(255, 89, 30, 52),
                                Color.argb(255, 198, 120, 86), // Light Brown
                                Color.argb(255, 255, 223, 196),
                                Color.argb(255, 255, 255, 255), // White
                                Color.argb(255, 6, 8, 8)        //  Black
                        }, null, Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };

        PaintDrawable backgroundPaintDrawable = new PaintDrawable();
        backgroundPaintDrawable.setShape(new RectShape());
        backgroundPaintDrawable.setShaderFactory(shaderFactory);
        return backgroundPaintDrawable;
    }

    /**
     * The vertical seek bar is a rotated view, so its width is the track thickness and its height
     * is the track length. Example: a 40x900 view gives a 900-wide, 40-high bitmap. Nothing is
     * built while either side is 0.
     */
    private void generateSeekBarBitmap() {
        int seekBarHeight = mColorSeekBar.getWidth();  // Rotated view.
        int seekBarWidth = mColorSeekBar.getHeight();

        if (seekBarHeight != 0 && seekBarWidth != 0) {
            mSeekBarBitmap = Bitmap.createBitmap(seekBarWidth, seekBarHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mSeekBarBitmap);
            PaintDrawable backgroundPaintDrawable = buildSeekBarBackgroundPaint();
            backgroundPaintDrawable.setBounds(0, 0, seekBarWidth, seekBarHeight);
            backgroundPaintDrawable.draw(canvas);

            // The listener is removed only after a successful render, so a zero-size layout pass
            // leaves it in place and the next pass tries again.
            mColorSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Maps the incoming toolbar annotation type to a control mode; every type except LABEL maps to
     * DRAW.
     */
    private DrawingView.ControlMode getActiveToolForAnnotationType(ComposeItemActivity.ToolbarAnnotationType annotationType) {
        DrawingView.ControlMode activeTool = DrawingView.ControlMode.DRAW;
        if (annotationType == ComposeItemActivity.ToolbarAnnotationType.LABEL) {
            activeTool = DrawingView.ControlMode.LABEL;
        }

        return activeTool;
    }

    /**
     * Sizes the canvas by one of two paths. With no background URL it waits for layout and makes a
     * white bitmap of the image view's size. Otherwise it loads the photo asynchronously and fits
     * it. Both paths set mCanvasSize before calling getDrawingOverlay, which depends on it.
     */
    private void fetchImages() {
        //fetch background image
        if (mDraftItem.photoImageFileUrl == null) {
            // The image view has no size before layout, so the white canvas is built in the first
            // layout callback. The listener then removes itself so the bitmap is created only
            // once.
            mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The canvas takes exactly the image view's current size; the same bitmap
                    // serves as the draft photo, the visible image and the drawing background.
                    mCanvasSize.set(mImageView.getWidth(), mImageView.getHeight());
                    Bitmap canvasBitmap = DraftItem.generateMutableWhiteBitmap(mCanvasSize.getWidthAsInt(), mCanvasSize.getHeightAsInt());
                    mDraftItem.setPhotoImage(canvasBitmap);
                    mImageView.setImageBitmap(canvasBitmap);
                    mDrawingView.setImageBackground(canvasBitmap);
                    mDrawingView.setSize(mCanvasSize);
                    getDrawingOverlay();
                    mImageView.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            mHasBackground = true;

            mProgressView = ViewUtils.displayIndeterminateProgressBar(ComposeItemDrawingActivity.this);
            // Shows a spinner while loading; both callbacks dismiss it and clear mProgressView so
            // later loads start with no stale reference.
            mDraftItem.getPhotoImage(this, true, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                    mProgressView = null;

                    DialogUtils.showErrorMessage(ComposeItemDrawingActivity.this, getString(R.string.background_load_failed));
                    // Returning false lets Glide carry on with its normal failure handling.
                    // getDrawingOverlay is not reached on this path, so no saved drawing or labels
                    // are loaded.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                    mProgressView = null;

                    mImageView.setImageBitmap(resource);
                    // The unscaled bitmap is kept as the draft's photo; only the drawing view's
                    // copy is scaled to the canvas.
                    mDraftItem.setPhotoImage(resource);
                    //set aspect ratio
                    float aspectRatio = (float) resource.getHeight() / resource.getWidth();
                    Size expectedImageSize = getScaledSizeForResourceAspectRatio(aspectRatio);
                    mCanvasSize.set(expectedImageSize);

                    // Scale the background image to the canvas size
                    Bitmap scaledBackgroundBitmap = Bitmap.createScaledBitmap(resource, expectedImageSize.getWidthAsInt(), expectedImageSize.getHeightAsInt(), true);
                    mDrawingView.setImageBackground(scaledBackgroundBitmap);
                    mDrawingView.setSize(expectedImageSize);
                    getDrawingOverlay();
                    // Returning true tells Glide the bitmap has already been applied, so Glide
                    // does not also deliver it to the target.
                    return true;
                }
            });
        }

    }

    /**
     * Fits the photo inside the image view while keeping its shape. For a 1000x800 view (ratio
     * 0.8), a square photo (1.0 > 0.8) is limited by height and becomes 800x800. A 3000x1500 photo
     * (0.5) is limited by width and becomes 1000x500.
     */
    private Size getScaledSizeForResourceAspectRatio(float aspectRatio) {
        Size expectedImageSize = new Size();

        if (aspectRatio > (float) mImageView.getHeight() / (float) mImageView.getWidth()) {
            expectedImageSize.height = mImageView.getHeight();
            expectedImageSize.width = expectedImageSize.height / aspectRatio;
        } else {
            expectedImageSize.width = mImageView.getWidth();
            expectedImageSize.height = aspectRatio * expectedImageSize.width;
        }

        return expectedImageSize;
    }

    /**
     * With no saved drawing it just shows the canvas. Otherwise it loads the saved drawing, scales
     * it to mCanvasSize and installs it as the earlier drawing layer. Both successful paths then
     * rebuild labels and sync the footer.
     */
    private void getDrawingOverlay() {

        if (mDraftItem.drawingImageFileUrl == null) {
            mDrawingView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.VISIBLE);

            setupLabelLayerAndUpdateFooter();

        } else {
            mProgressView = ViewUtils.displayIndeterminateProgressBar(ComposeItemDrawingActivity.this);
            mDraftItem.getDrawingImage(this, true, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                    mProgressView = null;

                    DialogUtils.showErrorMessage(ComposeItemDrawingActivity.this, getString(R.string.drawing_load_failed));
                    // On failure the views are not made visible here and labels are not restored;
                    // only the error message is shown.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                    mProgressView = null;

                    // Relies on mCanvasSize already being set by fetchImages, so the old drawing
                    // is stretched to the same size as the current canvas.
                    Bitmap bitmap = Bitmap.createScaledBitmap(resource, mCanvasSize.getWidthAsInt(), mCanvasSize.getHeightAsInt(), true);
                    mDrawingView.setPreviouslySavedDrawingImage(bitmap);
                    mDrawingView.setVisibility(View.VISIBLE);
                    mImageView.setVisibility(View.VISIBLE);

                    setupLabelLayerAndUpdateFooter();
                    return true;
                }
            });
        }
    }

    /**
     * Order matters. The delegate must exist before setListeners wires the audio dialog callbacks.
     * The views must exist before any listener. mCanvasSize must exist before fetchImages, whose
     * callbacks write into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mComposeItemDelegate = new ComposeItemDelegate(this);

        initializeViews();
        setListeners();
        mCanvasSize = new Size();
        fetchImages();

        // Only the saving UI is restored after recreation; the background save task is not
        // restarted here.
        if (savedInstanceState != null) {
            mIsSaving = savedInstanceState.getBoolean("IS_SAVING");

            if (mIsSaving) {
                showSavingState();
            }
        }

        // The green check is the only finish button; it passes a null view, which didTapFinish
        // does not use.
        setGreenCheckToolbarRightButton(v -> didTapFinish(null));
    }

    /**
     * Each tool button acts only when it becomes checked. The segmented group unchecks the others,
     * so exactly one mode is applied per tap.
     */
    private void setListeners() {
        mPencilButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateColorSeekbarVisibility(View.VISIBLE);
                    updateDrawingControlMode(DrawingView.ControlMode.DRAW);
                }
            }
        });

        mEraserButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The eraser has no colour, so the colour seek bar is hidden while erasing.
                    updateColorSeekbarVisibility(View.INVISIBLE);
                    updateDrawingControlMode(DrawingView.ControlMode.ERASE);
                }
            }
        });

        mLabelButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateColorSeekbarVisibility(View.VISIBLE);
                    updateDrawingControlMode(DrawingView.ControlMode.LABEL);
                    // Entering label mode always leaves one label active: the top-most existing
                    // one, or a new default label at the canvas centre.
                    if (mDrawingView.hasLabels()) {
                        mDrawingView.setTopMostLabelActive(true);
                    } else {
                        mDrawingView.setupNewDefaultLabelAtCanvasCenter();
                    }
                }
            }
        });


        setOnDeleteAudioButtonListener();
        // This is where mRecordingManager is created, which makes the record button usable from
        // onCreate on.
        initializeRecordButton();

        mColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Colour picks are dropped until the gradient bitmap has been rendered after
                // layout.
                if (mSeekBarBitmap != null) {
                    // progress / 100 gives a fraction of the bitmap height, clamped to a valid
                    // row. With a 40-pixel-high bitmap, progress 50 reads row 20, and progress 100
                    // gives 40, which is clamped to row 39. The colour is always read from column
                    // 0.
                    final float meter = progress / 100f;
                    int yPos = Math.min(Math.max(0, (int) (mSeekBarBitmap.getHeight() * meter)), mSeekBarBitmap.getHeight() - 1);
                    int pickedColor = mSeekBarBitmap.getPixel(0, yPos);

                    final GradientDrawable drawable = (GradientDrawable) mColorIndicator.getBackground();
                    drawable.setColor(pickedColor);

                    // The picked colour becomes the pen colour in every mode; in label mode it is
                    // also applied to the active label.
                    mDrawingView.setColorPickerColor(pickedColor);

                    if (mDrawingView.getControlMode() == DrawingView.ControlMode.LABEL) {
                        mDrawingView.updateActiveLabelUIWithColor(pickedColor);
                    }


                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The colour preview bubble is fully visible only while the thumb is being dragged
                // and is hidden again on release.
                mColorIndicator.setAlpha(1.0f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mColorIndicator.setAlpha(0.0f);
            }
        });

        // Triggers onGlobalLayout, which renders mSeekBarBitmap once the seek bar has been
        // measured.
        mColorSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(this);

        setDrawingViewTouchListener();
    }

    private void setOnDeleteAudioButtonListener() {
        mComposeItemDelegate.setOnDeleteAudioButtonClickListener(new ComposeItemDelegate.OnDeleteAudioButtonClicked() {
            @Override
            public void deleteAudioPositiveButtonClicked(ComposeItemDelegate.DrawingRecordingActionToTake drawingRecordingActionToTake) {
                // On confirmation the record button is clicked again, so the toggle listener runs
                // its checks a second time.
                mRecordButton.performClick();
            }

            @Override
            public void deleteAudioNegativeButtonClicked() {
                // nothing
            }
        });
    }

    /**
     * Labels are rebuilt from the draft's saved descriptions if any exist; a null list means there
     * are none to restore. The footer is synced in either case.
     */
    private void setupLabelLayerAndUpdateFooter() {
        List<DrawingLabelDecalDescription> labelDecalDescriptions = mDraftItem.labelDescriptions;
        if (labelDecalDescriptions != null) {
            mDrawingView.setupLabelViewsFromDescriptionList(labelDecalDescriptions);
        }

        updateFooterFromActiveControlMode();
    }

    /**
     * Tolerates a null seek bar and sets the visibility only when it actually changes.
     */
    private void updateColorSeekbarVisibility(int visibility) {
        if (mColorSeekBar != null) {
            if (mColorSeekBar.getVisibility() != visibility) {
                mColorSeekBar.setVisibility(visibility);
            }
        }
    }

    private void updateDrawingControlMode(DrawingView.ControlMode mode) {
        mDrawingView.setControlMode(mode);
        updateVisibleControlsFromMode(mode);
    }

    /**
     * In label mode the erase-all and pen-width buttons are hidden with INVISIBLE rather than
     * GONE, so they keep their space in the layout.
     */
    private void updateVisibleControlsFromMode(DrawingView.ControlMode mode) {
        boolean shouldHideControlsInLabelMode = mode == DrawingView.ControlMode.LABEL;
        int buttonVisibility = shouldHideControlsInLabelMode ? View.INVISIBLE : View.VISIBLE;

        mEraseAllButton.setVisibility(buttonVisibility);
        mPenWidthButton.setVisibility(buttonVisibility);
    }

    /**
     * Makes the footer match the drawing view's mode, which may have come from the intent extra.
     * When a button's checked state changes, its listener above also applies the mode, visibility
     * and label activation.
     */
    private void updateFooterFromActiveControlMode() {
        switch (mDrawingView.getControlMode()) {
            case DRAW:
                mPencilButton.setChecked(true);
                mEraserButton.setChecked(false);
                mLabelButton.setChecked(false);
                break;
            case ERASE:
                mPencilButton.setChecked(false);
                mEraserButton.setChecked(true);
                mLabelButton.setChecked(false);
                break;
            case LABEL:
                mPencilButton.setChecked(false);
                mEraserButton.setChecked(false);
                mLabelButton.setChecked(true);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IS_SAVING", mIsSaving);

        // Strokes are kept in the session singleton rather than the bundle; initializeViews reads
        // them back on recreation.
        ComposeItemSession.getInstance().setNormalizedDrawingPaths(mDrawingView.getNormalizedPaths());
    }

    @Override
    public void onStateChanged(DrawingRecordingManager.RecordingState newState) {
        updateTitleView(newState);
    }

    /**
     * Decides whether strokes are being drawn outside a recording. With no manager or a reached
     * limit, the warning is cleared. While paused, any touch sets it. Any other state leaves the
     * flag unchanged.
     */
    @Override
    public void onChange(MotionEvent motionEvent) {

        if (mRecordingManager == null
                || mRecordingManager.getTimekeeper().hasReachedRecordingLimit()) {
            mAlertUserAboutUnrecordedDrawings = false;
        } else {
            if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.PAUSED) {
                mAlertUserAboutUnrecordedDrawings = true;
            }
        }

        int action = motionEvent.getAction();
        switch (action) {

            // The seek bar is hidden during a stroke and shown again on release, except in erase
            // mode, where it stays hidden.
            case MotionEvent.ACTION_DOWN:
                updateColorSeekbarVisibility(View.INVISIBLE);
                break;

            case MotionEvent.ACTION_UP:
                if (mDrawingView.getControlMode() != DrawingView.ControlMode.ERASE) {
                    updateColorSeekbarVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Runs on a background thread from both save tasks. It reads the background bitmap
     * synchronously and uses that bitmap's size for every output. The saved composed, drawing-only
     * and label-only images therefore match the background's resolution, not the on-screen canvas.
     */
    private Bitmap generateComposedDrawingImage() {
        Bitmap backgroundImage = mDraftItem.getPhotoImage(this, false, null);
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();

        mDraftItem.setPhotoImage(backgroundImage);

        // Only the composed image is scaled with filtering; the drawing and label layers are
        // scaled without it.
        Bitmap composedBitmap = Bitmap.createScaledBitmap(mDrawingView.getComposedBitmap(), width, height, true);
        Bitmap drawingOnlyBitmap = Bitmap.createScaledBitmap(mDrawingView.getDrawingLayerBitmap(), width, height, false);
        Bitmap labelOnlyBitmap = Bitmap.createScaledBitmap(mDrawingView.getLabelLayerBitmap(), width, height, false);

        mDraftItem.setComposedImage(composedBitmap);
        mDraftItem.setDrawingImage(drawingOnlyBitmap);
        mDraftItem.setLabelImage(labelOnlyBitmap);

        return composedBitmap;
    }

    /**
     * The video save path: once recording has stopped, it builds the poster image in the
     * background, then fills the draft's video fields from the recording metadata.
     */
    private class GeneratePosterImageTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... commentDataList) {
            return generateComposedDrawingImage();
        }

        @Override
        protected void onPostExecute(Bitmap composedBitmap) {
            // Unlocks orientation and refreshes the menu before reporting success or failure.
            Utils.setActivityOrientationLocked(false, ComposeItemDrawingActivity.this);
            invalidateOptionsMenu();
            if (composedBitmap == null) {
                DialogUtils.showAlert(ComposeItemDrawingActivity.this, "Error", "Failed to saved the video. Please try again.");
            } else {
                mDraftItem.setIsDrawingVideo(true);
                // Path, duration and size all come from the recording manager's metadata, which
                // must describe the finished video at this point.
                mDraftItem.mainComponentUriString = mRecordingManager.getMetadata().getFilePath();
                mDraftItem.videoDuration = mRecordingManager.getMetadata().getDuration();
                mDraftItem.videoSize = new Size(mRecordingManager.getMetadata().getVideoWidth(), mRecordingManager.getMetadata().getVideoHeight());
                ComposeItemDrawingActivity.this.finishProcessingDrawing();
            }

        }
    }

    /**
     * The still-image save path: it composes the bitmaps in the background, then finishes on the
     * UI thread.
     */
    private class GenerateDrawingBitmapTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... commentDataList) {
            generateComposedDrawingImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishProcessingDrawing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listening resumes here because onPause unregisters it.
        if (mRecordingManager != null) {
            mRecordingManager.registerStateChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The wake lock is taken when recording is set up, so it is released on destroy only if a
        // recording was started.
        if (mHasStartedDrawingRecording) {
            preventDeviceFromSleeping(false);
        }
        unregisterStateChangeListener();
        unregisterDrawingViewEventListener();

        super.onDestroy();
    }

    /**
     * An active recording is paused by clicking the record button, which routes through the same
     * toggle listener and button state as a user tap.
     */
    @Override
    protected void onPause() {
        if (mRecordingManager != null) {
            if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.RECORDING) {
                mRecordButton.performClick();
            }
            unregisterStateChangeListener();
        }

        super.onPause();
    }

    /**
     * Either warns about strokes drawn while paused, or saves: labels are frozen and captured
     * first, then a recorded session takes the video path and anything else takes the still-image
     * path.
     */
    private void didTapFinish(View view) {
        if (mAlertUserAboutUnrecordedDrawings) {
            mComposeItemDelegate.showAlertUserAboutUnrecordedDrawingsDialog();
        } else {
            mIsSaving = true;
            showSavingState();

            // Labels must be placed in their final spot before the composed bitmaps are drawn and
            // before their normalised descriptions are stored in the draft.
            mDrawingView.prepareLabelsForComposedBitmap(); // set final position of labels in composed bitmap
            mDraftItem.labelDescriptions = mDrawingView.getNormalizedLabelDescriptionsFromView();

            if (mHasStartedDrawingRecording) {

                // stop is called only during an active session, since a recording may already have
                // been stopped, for example after a memory trim.
                if (mRecordingManager.isInActiveRecordingSession()) {
                    mRecordingManager.stop();
                }

                // Touch events are cut off so onChange cannot change the warning flag while
                // saving.
                unregisterDrawingViewEventListener();
                mHasStartedDrawingRecording = false;

                // Generate an image for the video
                Log.d(LOG_TAG, "GeneratePosterImageTask for video");
                new ComposeItemDrawingActivity.GeneratePosterImageTask().execute();
            } else {
                // Generate an image for the drawing
                new ComposeItemDrawingActivity.GenerateDrawingBitmapTask().execute();
            }
        }
    }

    /**
     * Shows the spinner and removes the drawing controls entirely, so no tool can be used during a
     * save.
     */
    private void showSavingState() {
        mProgressBar.setVisibility(View.VISIBLE);
        View drawingControlsView = findViewById(R.id.drawing_controls);
        drawingControlsView.setVisibility(View.GONE);
    }

    /**
     * Saved as an Image when a background photo was used, otherwise as a Drawing. The session
     * paths are then cleared so the next drawing starts blank.
     */
    private void finishProcessingDrawing() {
        if (mHasBackground) {
            mDraftItem.draftItemType = DraftItem.DraftItemType.Image;
        } else {
            mDraftItem.draftItemType = DraftItem.DraftItemType.Drawing;
        }

        ComposeItemSession.getInstance().setNormalizedDrawingPaths(new ArrayList<Pair<Path, Paint>>());

        saveDraftItemIntoResult();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Each row shows a width name and its icon; the icon's drawable is assumed to be a
     * GradientDrawable and is painted black.
     */
    private class PenWidthOptionsAdapter extends ArrayAdapter<Pair<String, Integer>> {
        LayoutInflater mLayoutInflater;

        public PenWidthOptionsAdapter(Context context, List<Pair<String, Integer>> optionsList) {
            super(context, 0, optionsList);
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Reuses a recycled row view when one is given and inflates a new row only when none
            // is passed in.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.dialog_pen_width_row_layout, null);
            }

            Pair<String, Integer> item = getItem(position);

            TextView label = (TextView) view.findViewById(R.id.text_view);
            label.setText(item.first);

            ImageView icon = (ImageView) view.findViewById(R.id.filter_image_view);
            icon.setImageResource(item.second);
            ((GradientDrawable) icon.getDrawable()).setColor(Color.BLACK);

            return view;
        }
    }

    /**
     * The tapped row index selects from penWidthValues, e.g. row 2 gives width 20. Erase mode sets
     * the eraser width, draw mode sets the pen width, and label mode ignores the choice.
     */
    public void didTapPenWidthButton(View view) {
        List<Pair<String, Integer>> optionsList = Lists.newArrayList(new Pair<>("Extra Small", R.drawable.pen_size_extra_small_dialog_icon),
                new Pair<>("Small", R.drawable.pen_size_small_dialog_icon),
                new Pair<>("Medium", R.drawable.pen_size_medium_dialog_icon),
                new Pair<>("Large", R.drawable.pen_size_large_dialog_icon));
        final int[] penWidthValues = {PEN_WIDTH_SMALL, PEN_WIDTH_MEDIUM,
                PEN_WIDTH_LARGE, PEN_WIDTH_EXTRA_LARGE};

        final ListAdapter listAdapter = new PenWidthOptionsAdapter(this, optionsList);
        new AlertDialog.Builder(ComposeItemDrawingActivity.this)
                .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int penWidth = penWidthValues[which];

                        DrawingView.ControlMode controlMode = mDrawingView.getControlMode();

                        if (controlMode == DrawingView.ControlMode.ERASE) {
                            mDrawingView.setEraserWidth(penWidth);
                        } else if (controlMode == DrawingView.ControlMode.DRAW) {
                            mDrawingView.setPenWidth(penWidth);
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for confirmation first; only the positive button clears the canvas.
     */
    public void didTapEraserAllButton(View view) {
        final MaterialDialog materialDialog = new MaterialDialog(ComposeItemDrawingActivity.this);
        materialDialog.setTitle("Erase all drawing?");
        materialDialog.setPositiveButton("Erase all", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();

                mDrawingView.eraseAll();
            }
        });
        materialDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });

        materialDialog.show();
    }

    /**
     * Runs the bitmap build directly on the layout callback's thread; generateSeekBarBitmap
     * removes this listener once it succeeds.
     */
    @Override
    public void onGlobalLayout() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                generateSeekBarBitmap();
            }
        };
        runnable.run();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while saving so the save task can complete.
        if (mIsSaving) {
            return;
        }

        boolean shouldResumeRecording = false;

        // An active recording is paused while the dialog is open and remembered so Cancel can
        // resume it.
        if (mHasStartedDrawingRecording && mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.RECORDING) {
            shouldResumeRecording = true;

            mRecordButton.performClick();
        }

        ArrayList<Pair<Path, Paint>> previouslySavedDrawingPaths = ComposeItemSession.getInstance().getNormalizedDrawingPaths();
        ArrayList<Pair<Path, Paint>> currentlyDisplayedPaths = mDrawingView.getNormalizedPaths();

        // Treated as untouched when nothing was recorded, no labels exist, and the stroke count
        // equals the count restored from the session. Only the counts are compared, e.g. 3
        // restored and 3 shown closes without asking.
        if (!mHasStartedDrawingRecording &&
                previouslySavedDrawingPaths.size() == currentlyDisplayedPaths.size() &&
                !mDrawingView.hasLabels()) {
            // Drawing not started so close
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        } else {
            final MaterialDialog dialog = new MaterialDialog(this);
            if (mHasStartedDrawingRecording) {
                dialog.setTitle(getString(R.string.title_cancel_recording));
                dialog.setMessage(getString(R.string.cancel_video_drawing_recording));
            } else {
                dialog.setTitle(getString(R.string.title_cancel_drawing));
                dialog.setMessage(getString(R.string.cancel_drawing));
            }
            dialog.setPositiveButton(getString(R.string.delete), ContextCompat.getColor(this, R.color.bright_red), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Deleting a recording only discards the video and resets the recording UI;
                    // the user stays on the screen with their drawing and labels.
                    if (mHasStartedDrawingRecording) {
                        mRecordingManager.cancel();

                        updateElapsedTimeView(0);
                        updateTitleView(DrawingRecordingManager.RecordingState.CANCELING);
                        mLabelButton.setVisibility(View.VISIBLE);
                        mDrawingToolGroup.updateBackground();
                        mDraftItem.setIsDrawingVideo(false);
                        mDrawingView.setAllLabelsHidden(false);

                        mHasStartedDrawingRecording = false;
                        mAlertUserAboutUnrecordedDrawings = false;

                    } else {
                        // Deleting a plain drawing clears the session strokes, so a later open
                        // starts blank, and then closes with RESULT_CANCELED.
                        ComposeItemSession.getInstance().setNormalizedDrawingPaths(new ArrayList<Pair<Path, Paint>>());
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(0, 0);

                        unregisterDrawingViewEventListener();
                        unregisterStateChangeListener();
                    }
                }
            });
            // A final copy is needed for the anonymous click listener below.
            final boolean shouldResumeRecordingCopy = shouldResumeRecording;
            dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Recording resumes only if it was running before back was pressed and is
                    // still paused.
                    if (shouldResumeRecordingCopy && mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.PAUSED) {
                        mRecordButton.performClick();
                    }
                }
            });
            dialog.show();
        }
    }

    private void unregisterDrawingViewEventListener() {
        if (mDrawingView != null) {
            mDrawingView.unregisterDrawingViewEventListener();
        }
    }

    private void unregisterStateChangeListener() {
        if (mRecordingManager != null) {
            mRecordingManager.unregisterStateChangeListener(this);
        }
    }

    /**
     * Creates the recording manager on the drawing view and sets the record button's two state
     * icons. The toggle listener then checks each tap against existing audio and the time limit
     * before recording.
     */
    private void initializeRecordButton() {
        mRecordingManager = new DrawingRecordingManager(mDrawingView);
        mRecordingManager.registerStateChangeListener(this);

        mRecordButton.setStateDrawables(R.drawable.ic_pause_circle_red, R.drawable.ic_record_oval_colored);
        mRecordButton.setToggleListener(new ToggleImageView.ToggleImageViewClickListener() {
            @Override
            public void onButtonToggled() {
                // A draft with audio cannot also record a drawing video, so the tap is undone and
                // the delete-audio dialog is shown instead.
                if (ComposeItemDrawingActivity.this.mRecordButton.isChecked() && mDraftItem.audioPath != null) {
                    ComposeItemDrawingActivity.this.mRecordButton.setChecked(false);
                    mComposeItemDelegate.showDeleteAudioRecordingDialog(ComposeItemDelegate.DrawingRecordingActionToTake.ACTION_RECORD_VIDEO_DRAWING);
                } else if (mRecordingManager != null &&
                        mRecordingManager.getTimekeeper() != null &&
                        mRecordingManager.getTimekeeper().hasReachedRecordingLimit()) {
                    ComposeItemDrawingActivity.this.mRecordButton.setChecked(false);
                    handleMaxRecordingReached();

                } else {
                    toggleRecording(ComposeItemDrawingActivity.this.mRecordButton.isChecked());
                }
            }
        });
    }

    /**
     * Starting asks for microphone permission first; startRecording runs once permission is
     * available, and onRequestPermissionsResult also calls it after a prompt. Stopping only pauses
     * an active recording.
     */
    private void toggleRecording(boolean isStartingRecording) {
        if (isStartingRecording) {
            AppPermissionsUtils.requestMicrophonePermission(this, () -> startRecording());
        } else {
            if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.RECORDING) {
                mRecordingManager.pause();
            }
        }
    }

    private void startRecording() {
        // Recording is refused while the draft has separate audio.
        if (mDraftItem.audioPath != null) {
            return;
        }

        // The first start prepares the session and switches to the pencil tool before recording. A
        // paused session resumes and clears the unrecorded-strokes warning. Any other state
        // cancels the session.
        if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.NOT_READY) {

            MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string.preparing), null);

            setupVideoRecording();
            // toggle on a radio button only checks it, so this selects draw mode, and the pencil
            // listener applies it.
            mPencilButton.toggle();
            mRecordingManager.start();
            materialDialog.dismiss();
        } else if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.PAUSED) {
            mRecordingManager.resume();
            mAlertUserAboutUnrecordedDrawings = false;
        } else {
            mRecordingManager.cancel();
        }

        // Set in every branch, including the cancel branch.
        mHasStartedDrawingRecording = true;

    }

    /**
     * Keeping the screen on and holding the wake lock lasts until updateTitleView sees FINISHING,
     * ERROR or CANCELING, or the activity is destroyed with a recording started.
     */
    private void setupVideoRecording() {
        // cleanup
        mComposeItemDelegate.cleanupDrawingVideos();
        // Runs after old drawing videos are cleaned up and before this activity is registered for
        // timer ticks.
        mRecordingManager.prepare();
        preventDeviceFromSleeping(true);
        mRecordingManager.getTimekeeper().addElapsedTimerListener(this);
    }

    /**
     * Timer ticks may arrive off the UI thread, so the view updates are posted to it. Below 600000
     * ms (ten minutes) the label is updated; at or past it the limit is handled.
     */
    @Override
    public void notifyTimerChanged(final long millis) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (millis < 600000L) {
                    updateElapsedTimeView(millis);
                } else {
                    handleMaxRecordingReached();
                }
            }
        });
    }

    /**
     * Stops timer ticks and pauses only if recording; the warning is shown in every case,
     * including when the record button is tapped at the limit.
     */
    private void handleMaxRecordingReached() {
        if (mRecordingManager.getCurrentState() == DrawingRecordingManager.RecordingState.RECORDING) {
            mRecordingManager.getTimekeeper().removeElapsedTimerListener(this);
            mRecordingManager.pause();
            mRecordButton.setChecked(false);
            // With the state now PAUSED, the elapsed label shows the paused text rather than a
            // time.
            updateElapsedTimeView(0);

            mAlertUserAboutUnrecordedDrawings = false;
        }
        DialogUtils.showAlert(this, "Warning", "You've reached the maximum recording time");
    }

    /*
     * The elapsed time view should only be visible while a drawing recording is currently running
     * or there is a paused drawing recording that can be resumed.
     */
    private void updateElapsedTimeView(long timeInMilliseconds) {
        // PAUSED and ERROR change only text and colour, so the label keeps the visibility it had
        // while recording.
        DrawingRecordingManager.RecordingState currentState = mRecordingManager.getCurrentState();

        switch (currentState) {
            case RECORDING:
                mElapsedTimeView.setVisibility(View.VISIBLE);
                mElapsedTimeView.setText(getElapsedTimeTextString(timeInMilliseconds));
                int recordingBackgroundColor = ContextCompat.getColor(this, R.color.green_button_color);
                mElapsedTimeView.setBackgroundColor(recordingBackgroundColor);
                break;
            case PAUSED:
                mElapsedTimeView.setText(getResources().getString(R.string.paused));
                int pausedBackgroundColor = ContextCompat.getColor(this, R.color.red_color);
                mElapsedTimeView.setBackgroundColor(pausedBackgroundColor);
                break;
            case ERROR:
                mElapsedTimeView.setText(getResources().getString(R.string.error_recording));
                break;
            default:
                mElapsedTimeView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds "elapsed / maximum" by converting both millisecond values to seconds before
     * formatting, e.g. 65000 ms becomes 65 seconds.
     */
    private String getElapsedTimeTextString(long timeInMilliseconds) {
        return getResources().getString(R.string.time_elapsed_with_max_time,
                Utils.formatTime(DateTimeUtils.convertMillisToSeconds(timeInMilliseconds)),
                Utils.formatTime(DateTimeUtils.convertMillisToSeconds(mRecordingManager.getTimekeeper().getMaxRecordingLength())));
    }

    /**
     * Maps each recording state to a title. The finishing, error and cancel states also release
     * the screen-on flag and wake lock taken in setupVideoRecording.
     */
    private void updateTitleView(DrawingRecordingManager.RecordingState newState) {
        switch (newState) {
            case RECORDING:
                setTitle(getResources().getString(R.string.recording));
                break;
            case PAUSED:
                setTitle(getElapsedTimeTextString(mRecordingManager.getTimekeeper().getElapsedTime()));
                break;
            case FINISHING:
                setTitle(getResources().getString(R.string.preparing));
                preventDeviceFromSleeping(false);
                break;
            case ERROR:
                setTitle(getResources().getString(R.string.error));
                preventDeviceFromSleeping(false);
                break;
            case CANCELING:
                setTitle(mDraftItem.getPrimaryType());
                preventDeviceFromSleeping(false);
                break;
            default:
                setTitle(mDraftItem.getPrimaryType());
                break;
        }
    }

    /**
     * Keeps the screen on and holds a wake lock tagged with LOG_TAG, or releases both.
     */
    private void preventDeviceFromSleeping(boolean preventDeviceFromSleeping) {
        if (preventDeviceFromSleeping) {
            AppUtils.enableKeepScreenOn(this);
            AppUtils.acquireWakeLock(this, LOG_TAG);
        } else {
            AppUtils.disableKeepScreenOn(this);
            AppUtils.releaseWakeLock(this, LOG_TAG);
        }
    }

    /**
     * Every trim level is logged to analytics. Only a critical level while memory is actually low
     * stops an active recording and offers to save what was captured via didTapFinish.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(LOG_TAG, "memory trim level " + level);

        AnalyticsAttributes analyticsAttributes = createAttributes(level);

        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL && MemoryUtils.isRunningLowMemory()) {
            analyticsAttributes.put("Memory is critical", "true");

            if (mRecordingManager.isInActiveRecordingSession()) {
                mRecordingManager.stop();

                DialogUtils.showAlert(this,
                        getString(R.string.title_recording_stopped),
                        getString(R.string.error_recording_stopped),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                didTapFinish(v);
                            }
                        });
            }
        }

        Analytics.logEventDeviceRunningLowOnMemory(analyticsAttributes);
    }

    /**
     * Collects the trim level, draft type and mode, recording flag, memory use, device and build
     * details, and the app's bundle id when available. When a recording manager exists, it also
     * adds the recording duration and dimensions.
     */
    private AnalyticsAttributes createAttributes(int level) {
        AnalyticsAttributes analyticsAttributes = new AnalyticsAttributes();
        analyticsAttributes.put("Trim memory level", level);
        analyticsAttributes.put("DraftItem type and mode", Analytics.createAttributeDraftItemTypeAndMode(mDraftItem.draftItemType.name(), mDraftItem.mode.name()));
        analyticsAttributes.put("Occurred while recording", String.valueOf(mHasStartedDrawingRecording));
        analyticsAttributes.put("Total memory", MemoryUtils.getMaxMemory());
        analyticsAttributes.put("Used memory", MemoryUtils.getUsedMemory());
        analyticsAttributes.put("Device manufacturer/brand", Analytics.createAttributeDeviceManufacturerAndBrand(Build.MANUFACTURER, Build.BRAND));
        analyticsAttributes.put("Device model", Build.MODEL);
        analyticsAttributes.put("Device display", Build.DISPLAY);
        analyticsAttributes.put("Build flavor", BuildConfig.FLAVOR);
        analyticsAttributes.put("Build config", BuildConfig.BUILD_TYPE);
        analyticsAttributes.put("Version name", BuildConfig.VERSION_NAME);
        analyticsAttributes.put("Version code", BuildConfig.VERSION_CODE);
        if (getApplication() instanceof SeesawApplication) {
            analyticsAttributes.put("Bundle Id", ((SeesawApplication) getApplication()).getBundleId());
        }
        if (mRecordingManager != null) {
            analyticsAttributes.put("Recording duration", mRecordingManager.getTimekeeper().getElapsedTime());
            analyticsAttributes.put("Recording dimensions (w x h)",
                    Analytics.createAttributeRecordingDimensions(mRecordingManager.getMetadata().getVideoWidth(),
                            mRecordingManager.getMetadata().getVideoHeight()));
        }
        return analyticsAttributes;
    }

    /**
     * Called through a Guava EventBus subscription; passes the event's new label style to the
     * drawing view.
     */
    @com.google.common.eventbus.Subscribe
    public void handleLabelStyleChange(DrawingLabelDecalUtil.LabelStyleChangeEvent labelStyleChangeEvent) {
        mDrawingView.updateLabelStyle(labelStyleChangeEvent.getToLabelStyle());
    }

    @Override
    public void labelTransformStateDidChange(boolean inTransform) {
        // Hides the colour seek bar while a label is being moved or resized, and shows it again
        // afterwards.
        updateColorSeekbarVisibility(inTransform ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the microphone request is handled: a grant starts recording, and a denial unchecks
        // the record button.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_RECORD_AUDIO_PERMISSION) {
            AppPermissionsUtils.handleMicrophonePermissionResult(this, grantResults, () -> startRecording(), () -> mRecordButton.setChecked(false));
        }
    }
}
