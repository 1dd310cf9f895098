/*
 * A text label that sits in a drawing container and can be dragged, rotated, resized, widened,
 * edited, restyled and deleted. onInterceptTouchEvent and getTouchTarget choose a TransformMode
 * from the handle or text hit rects. On each ACTION_MOVE, onTouchEvent then moves the stored
 * center, rotates the view, scales the text size or changes the side padding. A gesture detector
 * turns taps into toggling transform mode. Transform mode is held in the view's selected flag:
 * turning it on shows the handles and an options popup, which leads to the style popup, editing,
 * deletion and bring-to-front. init must run before anything else, because it finds the child
 * views and stores the DrawingLabelDecalCallbacks that nearly every method relies on.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.view.GestureDetectorCompat;

import java.util.Arrays;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.LabelStylesPopupWindow;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalUtil;
import seesaw.shadowpuppet.co.seesaw.model.PointAPIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * A text label that can be dragged around in its parent view.
 * <p>
 * The label has handles to rotate, resize and stretch it horizontally.
 * Use {@link #isTransformModeActive()} to see if the label is in transform mode.
 * <p>
 * This View contains:
 * - EditText: for user text input
 * - View (rotate): draggable to rotate
 * - View (resize): draggable to resize
 * - Views (x offset left/right): draggable to widen or narrow the label
 * - GestureDetectorCompat: for detecting taps
 */

public class DrawingLabelDecalView extends ConstraintLayout implements View.OnFocusChangeListener,
        TextWatcher, LabelStylesPopupWindow.DrawingLabelStylesLoadingCallback,
        LabelEditText.LabelTextActionCallback {

    /**
     * Multiplier that turns a drag distance in pixels into a scale step: a 100 px drag gives a
     * factor of 100 * 0.005 + 1 = 1.5.
     */
    private static final float SCALE_FACTOR_CONSTANT = 0.005f;
    /**
     * Threshold in dp, converted to pixels before comparing, that a drag must pass on either axis
     * before it counts as a move.
     */
    private static final float MIN_DISTANCE_MOVED = 2.0f;
    /**
     * Press length in milliseconds after which a move counts even if the finger stayed inside
     * MIN_DISTANCE_MOVED.
     */
    private static final long MAX_PRESS_DURATION = 400;
    /**
     * Most lines of label text quoted in the delete confirmation; longer text is cut to this many
     * lines and followed by "...".
     */
    private static final int DIALOG_LINE_LIMIT = 15;

    // transform
    private static final int STYLE_MENU_TOP_BOTTOM_PADDING = 60; // dp
    /**
     * Gap in dp kept between the resize handle and the options popup; it is also the least room
     * allowed above the popup before it flips below the label.
     */
    private static final int POPUP_MENU_PADDING_TOP = 50; // dp
    /**
     * Gap in dp between the label bottom and the options popup when the popup is placed below the
     * label.
     */
    private static final int POPUP_MENU_PADDING_BOTTOM = 8; // dp
    /**
     * Subtracted from the atan2 angle in the rotate step; atan2 measures from the positive x axis.
     */
    private static final int ROTATE_ANGLE_OFFSET_DEGREE = 90;
    /**
     * Height in dp added to the measured label height in resizeTextToFit, so the label only counts
     * as fitting with this much spare room.
     */
    private static final int TRANSFORMATION_TOOLS_VERTICAL_OFFSET = 120; // dp

    /**
     * Target of the current gesture: TEXT drags the label, the handle values transform it, and
     * NONE means no target or no gesture.
     */
    private enum TransformMode {
        TEXT,
        ROTATE,
        RESIZE,
        XOFFSET_LEFT,
        XOFFSET_RIGHT,
        NONE
    }

    /**
     * Callback for the DrawingLabelDecalView
     */
    public interface DrawingLabelDecalCallbacks {
        /**
         * Called once at the end of init with this view.
         */
        void addLabelToView(DrawingLabelDecalView label);
        /**
         * Called when an empty label loses focus and when deletion is confirmed in the dialog.
         */
        void removeLabelFromView(DrawingLabelDecalView label);
        void bringLabelToFront(DrawingLabelDecalView label);
        /**
         * Called after a rotation step and after the text colour changes.
         */
        void requestsContainerInvalidation();
        Size getContainerSize();              // get the size of the container this decal resides in
        void setActiveLabel(DrawingLabelDecalView label); // we use this to keep track of the current label
        /**
         * Reported with true on moves while mIsFirstTransformEvent is still set, and with false by
         * every resetTransformMode.
         */
        void labelTransformStateDidChange(boolean didBeginTransform);
        /**
         * Reported with true when the style menu is set up, and with false when it is dismissed or
         * fails to load.
         */
        void didUpdatePopupWindowVisibility(boolean showMenu);
    }

    /**
     * Set only in init; touch, focus, popup and bounds code call it without a null check, so init
     * must have run first.
     */
    private DrawingLabelDecalCallbacks mCallback;

    // View Elements
    private LabelEditText mLabelEditText;
    /**
     * Wraps the edit text and carries the background; its hit rect is the TEXT target, and it is
     * what getLabelBitmap draws.
     */
    private HorizontalScrollView mLabelScrollView;
    private ImageView mRotateButton, mResizeButton, mXOffsetHandleLeft, mXOffsetHandleRight;
    private View mRotateConnector, mResizeConnector;
    /**
     * Created on the first global layout after setupOptionsPopupMenu while in transform mode, then
     * reused.
     */
    private PopupWindow mOptionsWindow;
    /**
     * Built once by setupStyleMenu and reused; set back to null only when loading the styles
     * fails.
     */
    private LabelStylesPopupWindow mStylesWindow;

    // transform
    private TransformMode mCurrentTransformMode;

    /**
     * Raw screen coordinates of the previous touch; each ACTION_MOVE uses the difference from
     * these as its step.
     */
    private float mLastTouchRawX, mLastTouchRawY;
    /**
     * Label center in container pixels, changed by drags, padding drags and the bounds checks; it
     * is separate from the pivot, which is the middle of the view.
     */
    private float mCenterX, mCenterY;
    /**
     * Latched to true once the gesture passes the distance threshold, and cleared only by
     * resetTransformMode.
     */
    private boolean mMovedMinDistance;
    /**
     * Set on ACTION_DOWN and cleared after the first move that counts; while it is set, each move
     * reports the start of a transform.
     */
    private boolean mIsFirstTransformEvent;

    private GestureDetectorCompat mDetector;
    /**
     * Wall-clock time of ACTION_DOWN, compared with MAX_PRESS_DURATION on each move.
     */
    private long mStartPressTime;

    // populate this drawing label decal with data from its model
    private String mFontName;
    /**
     * These style fields are kept so they can be read back; only the font name and text colour
     * setters also change the edit text.
     */
    private String mTextColorHexString;
    private String mBackgroundColorHexString;
    private String mBackgroundPatternID;
    private String mBackgroundPatternUrl;
    private String mBorderColorHexString;
    private DrawingLabelDecalStyle.BackgroundType mBackgroundType;
    private boolean mBorderEnabled;
    private float mBorderWidth;
    private float mCornerRadius;

    /**
     * Constructor for creating the label in code; it runs init at once with the given center and
     * host.
     */
    public DrawingLabelDecalView(Context context, int centerX, int centerY, DrawingLabelDecalCallbacks callback) {
        super(context);
        init(context, centerX, centerY, callback);
    }

    /**
     * Leaves the view without children or a callback; init must be called before the view is used.
     */
    public DrawingLabelDecalView(Context context) {
        super(context);
    }

    /**
     * Init for programmatic creation of this View
     *
     * @param centerX  initial x position to show in the parent
     * @param centerY  initial y position to show in the parent
     */
    public void init(final Context context, int centerX, int centerY,
                     DrawingLabelDecalCallbacks callback) {
        // Inflates the layout into this view; the lookups below depend on these IDs.
        inflate(context, R.layout.drawing_label_decal_view, this);

        mLabelEditText = findViewById(R.id.label_edittext);
        mLabelScrollView = (HorizontalScrollView) findViewById(R.id.edittext_scroll);

        mRotateButton   = findViewById(R.id.rotate_handle);
        mResizeButton   = findViewById(R.id.resize_handle);
        mXOffsetHandleLeft = findViewById(R.id.x_offset_handle_left);
        mXOffsetHandleRight = findViewById(R.id.x_offset_handle_right);
        mRotateConnector = findViewById(R.id.rotate_connector);
        mResizeConnector = findViewById(R.id.resize_connector);

        // With these three registrations, losing focus removes an empty label, each edit runs the
        // bounds check, and a hardware back press goes to
        // onKeyboardDismissedWithHardwareBackButton.
        mLabelEditText.setOnFocusChangeListener(this);
        mLabelEditText.addTextChangedListener(this);
        mLabelEditText.setLabelTextActionCallback(this);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Set customEditText view to have it's own ID
        setId(View.generateViewId());

        // Callback
        mCallback = callback;

        // Layout
        setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // The center is only stored here and read back through getCenter; this view does not apply
        // it to its own position.
        mCenterX = centerX;
        mCenterY = centerY;

        // Starts with the handles hidden and no popup, before the host is told about the label.
        setTransformModeActive(false);
        // Lets children draw outside this view's bounds.
        setClipChildren(false);

        mCallback.addLabelToView(this);

        // Register touch events
        mDetector = new GestureDetectorCompat(context, new TapListener());
    }

    /**
     * Converts a 32-bit color representation to a css color hex string
     *
     * @param color 32-bit color
     * @return string in format "#" followed by the hex digits of the color
     */
    public static String getColorHexStringFromColor(int color) {
        // Formats all 32 bits as eight lowercase hex digits, alpha first; for example, opaque red
        // 0xFFFF0000 becomes "#ffff0000".
        return String.format("#%08x", color);
    }

    public boolean isStylePopupShowing() {
        return mStylesWindow != null && mStylesWindow.isShowing();
    }

    public void dismissStylePopupMenu() {
        // Once the window exists, the host is told it is hidden whether or not it was showing.
        if (mStylesWindow != null) {
            mStylesWindow.dismiss();
            mCallback.didUpdatePopupWindowVisibility(false);
        }
    }

    public void dismissOptionsPopupMenu() {
        // The isShowing guard means a second dismiss does nothing.
        if (mOptionsWindow != null && mOptionsWindow.isShowing()) {
            mOptionsWindow.dismiss();
        }
    }

    public void focusLabel() {
        // Puts the caret after the last character and opens the soft keyboard; the context must be
        // an Activity because of the cast.
        mLabelEditText.requestFocus();
        mLabelEditText.setSelection(mLabelEditText.getText().length());
        KeyboardUtils.showKeyboard((Activity) getContext(), mLabelEditText);
    }

    public String getBackgroundColorString() {
        return mBackgroundColorHexString;
    }

    public int getBackgroundPaddingStart() {
        // The start and end padding are equal, as set by setBackgroundPadding.
        return mLabelScrollView.getPaddingStart();
    }

    public String getBackgroundPatternID() {
        return mBackgroundPatternID;
    }

    public String getBackgroundPatternUrl() {
        return mBackgroundPatternUrl;
    }

    public DrawingLabelDecalStyle.BackgroundType getBackgroundType() {
        return mBackgroundType;
    }

    public String getBorderColorHexString() {
        return mBorderColorHexString;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public PointAPIObject getCenter() {
        // A new point is built on each call, so callers get a snapshot of the center.
        return new PointAPIObject(mCenterX, mCenterY);
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public String getFontName() {
        return mFontName;
    }

    public Bitmap getLabelBitmap() {
        // Scrolls to the start so the text is drawn from its beginning rather than from the
        // current scroll position.
        mLabelScrollView.setScrollX(0);

        // The bitmap is larger than the view by the border width, and the canvas is shifted by
        // half of it, leaving half a border of room on each side; for example, a 200x80 view with
        // border 4 gives a 204x84 bitmap drawn at offset 2,2.
        Bitmap bitmap = Bitmap.createBitmap((int) (mLabelScrollView.getWidth() + mBorderWidth),
                (int) (mLabelScrollView.getHeight() + mBorderWidth), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(mBorderWidth / 2.0f, mBorderWidth / 2.0f);
        mLabelScrollView.draw(canvas);

        return bitmap;
    }

    public String getText() {
        return mLabelEditText.getText().toString();
    }

    public String getTextColorString() {
        return mTextColorHexString;
    }

    public int getTextPaddingBottom() {
        return mLabelEditText.getPaddingBottom();
    }

    public int getTextPaddingEnd() {
        return mLabelEditText.getPaddingEnd();
    }

    public int getTextPaddingStart() {
        return mLabelEditText.getPaddingStart();
    }

    public int getTextPaddingTop() {
        return mLabelEditText.getPaddingTop();
    }

    public float getTextSize() {
        return mLabelEditText.getTextSize();
    }

    public boolean isBorderEnabled() {
        return mBorderEnabled;
    }

    public boolean isInBounds() {
        // Only the center is tested, edges included, so a label whose body sticks out of the
        // container still counts as in bounds.
        int containerWidth = mCallback.getContainerSize().getWidthAsInt();
        int containerHeight = mCallback.getContainerSize().getHeightAsInt();

        return mCenterX >= 0 && mCenterX <= containerWidth
                && mCenterY >= 0 && mCenterY <= containerHeight;
    }

    /**
     * Transform mode is stored as the view's selected state, which setTransformModeActive sets.
     */
    public boolean isTransformModeActive() {
        return isSelected();
    }

    /**
     * Closes the style menu and returns to the options menu if loading the styles list fails for
     * {@link #setupStyleMenu}
     */
    @Override
    public void labelStylesLoadFailed() {
        // The window is dropped, so the next setupStyleMenu builds and loads a new one.
        dismissStylePopupMenu();
        mStylesWindow = null;
        mCallback.didUpdatePopupWindowVisibility(false);
        setupOptionsPopupMenu();
    }

    //////////////////////////////////////////////////////////////
    //  Lifecycle Callbacks
    //////////////////////////////////////////////////////////////

    @Override
    protected void onDetachedFromWindow() {
        // Closes both popups before the view leaves the window.
        dismissOptionsPopupMenu();
        dismissStylePopupMenu();
        super.onDetachedFromWindow();
    }

    /**
     * Remove this label from view if focus is lost and there is no text
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only an empty label is removed on blur; transform mode is turned off first, so its
        // popups close before removal.
        if (!hasFocus && isEmpty()) {
            if (isTransformModeActive()) {
                // explicitly set the selected attribute to false, so it is an empty label
                setTransformModeActive(false);
            }

            mCallback.removeLabelFromView(this);
        }
    }

    /**
     * Intercept touch events if we detect touches in transform tools
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Uses the pointer that caused the event; a touch on a handle or the text area is taken
        // from the children, including the edit text, so onTouchEvent handles it.
        int index = event.getActionIndex();

        return getTouchTarget((int) event.getX(index), (int) event.getY(index))
                != TransformMode.NONE;
    }

    @Override
    public void onKeyboardDismissedWithHardwareBackButton() {
        // After a back press closes the keyboard, an empty label stops being the active one, and a
        // label with text returns to transform mode with its handles and options menu.
        if (isEmpty()) {
            mCallback.setActiveLabel(null);
        } else {
            setTransformModeActive(true);
        }
    }

    // Center of rotation is the center of the view
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Pivot at the middle so setRotation turns the label about its center; the ROTATE step
        // also uses the pivot as its center.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        super.onSizeChanged(width, height, oldw, oldh);
    }

    /**
     * Allows for moving, resizing, and rotating the decal
     * Start, Move, End, Tap
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dismiss style pop up menu (if shown) whenever there is a touch event in the view
        if (mStylesWindow != null && mStylesWindow.isShowing()) {
            // Any touch on the label closes the style menu.
            dismissStylePopupMenu();
        }

        // While the label is being edited, touches go to the edit text for the caret and selection
        // instead of moving the label.
        if (mLabelEditText.isFocused()) {
            return mLabelEditText.onTouchEvent(event);
        }

        // Taps and double taps end here; only presses that the detector does not handle reach the
        // drag logic.
        if (mDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getActionMasked();
        boolean hasMoved = false;

        Context context = getContext();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float xPosition = event.getRawX();
                float yPosition = event.getRawY();

                mLastTouchRawX = xPosition;
                mLastTouchRawY = yPosition;

                // Local coordinates pick the target, while raw coordinates are kept for the steps,
                // because the view itself moves and rotates during the drag.
                mCurrentTransformMode = getTouchTarget((int) event.getX(), (int) event.getY());
                if (mCurrentTransformMode == TransformMode.NONE) {
                    // Returning false lets a touch outside every target go on to the views below.
                    return false;
                }

                mCallback.setActiveLabel(this);

                mStartPressTime = System.currentTimeMillis();
                mIsFirstTransformEvent = true;

                break;
            }
            // A second finger lifting ends the gesture without turning transform mode on.
            case MotionEvent.ACTION_POINTER_UP:
                resetTransformMode();
                break;
            case MotionEvent.ACTION_UP:
                // The end of a drag leaves the label selected, with its handles and options menu
                // shown.
                setTransformModeActive(true);
                mCallback.setActiveLabel(this);
                resetTransformMode();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTransformMode();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float x = rawX - mLastTouchRawX;
                float y = rawY - mLastTouchRawY;
                long pressDuration = System.currentTimeMillis() - mStartPressTime;

                // Once latched, the distance check is skipped for the rest of the gesture.
                if (!mMovedMinDistance) {
                    mMovedMinDistance = Math.abs(x) >= DimensionUtils.dpToPixels(context,
                            MIN_DISTANCE_MOVED)
                            || Math.abs(y) >= DimensionUtils.dpToPixels(context, MIN_DISTANCE_MOVED);
                }

                // A move counts when the finger went far enough or the press lasted over 400 ms;
                // for example, a 1 px wiggle 500 ms after the press still counts.
                hasMoved = (mMovedMinDistance
                        || pressDuration > MAX_PRESS_DURATION);

                if (mIsFirstTransformEvent) {
                    mCallback.labelTransformStateDidChange(true);
                }

                switch (mCurrentTransformMode) {
                    case TEXT:
                        // Once the center is outside the container, further drag steps are
                        // ignored.
                        if (hasMoved && isInBounds()) {
                            mCenterX += x;
                            mCenterY += y;
                            requestLayout();

                            // The first step that counts hides the handles and popups, so the
                            // label moves without them.
                            if (mIsFirstTransformEvent) {
                                setTransformModeActive(false);
                            }
                        }
                        break;
                    case ROTATE:
                        float centerX = getPivotX();
                        float centerY = getPivotY();

                        // Angle of the touch about the pivot in the view's own rotated
                        // coordinates, where y points down, so a touch straight below the pivot
                        // gives 90.
                        float newAngle = (float) Math.toDegrees(Math.atan2(
                                event.getY() - centerY,
                                event.getX() - centerX));

                        // Adding 360 before the modulo keeps the result in 0..360; for example,
                        // rotation 10 with angle 0 gives (10 - 90 + 360) % 360 = 280.
                        float rotation = (getRotation() + newAngle - ROTATE_ANGLE_OFFSET_DEGREE + 360.0f) % 360.0f;
                        setRotation(rotation);
                        mCallback.requestsContainerInvalidation();

                        break;
                    case RESIZE:
                        double distance;
                        float currentRotation = getRotation();

                        // Near 90 and 270 degrees the cosine is close to zero, so the horizontal
                        // step divided by the sine is used there; elsewhere the upward step
                        // divided by the cosine is used.
                        if ((currentRotation > 45 && currentRotation < 135)
                                || (currentRotation > 225 && currentRotation < 315)) {
                            distance = x / Math.sin(Math.toRadians(currentRotation));
                        } else {
                            distance = -y / Math.cos(Math.toRadians(currentRotation));
                        }

                        // For example, at rotation 0 a drag 20 px upward gives distance 20 and
                        // factor 1.1, so text of 30 px becomes 33 px.
                        float scaleFactor = (float) distance * SCALE_FACTOR_CONSTANT + 1.0f;
                        float textSize = getTextSize() * scaleFactor;
                        boolean positiveScaleFactorSign = scaleFactor > 0;

                        Resources resources = getResources();
                        float maxLabelFontSize = resources
                                .getDimension(R.dimen.max_label_font_size);
                        float minLabelFontSize = resources
                                .getDimension(R.dimen.min_label_font_size);

                        // Both limits are strict: a new size at or beyond either limit, or a
                        // factor that is not positive, leaves the text size unchanged.
                        boolean validSizeFactor = textSize < maxLabelFontSize
                                && textSize > minLabelFontSize;

                        if (positiveScaleFactorSign && validSizeFactor) {
                            setTextSize(textSize);
                        }

                        break;
                    case XOFFSET_LEFT:
                        // Projects the screen step onto the label's rotated x axis, with the sign
                        // flipped for the left handle, so that dragging outward widens the label;
                        // at rotation 0, a step of -10 px in x gives +10.
                        int deltaXLeft = (int) -(x * Math.cos(Math.toRadians(getRotation()))
                                + y * Math.sin(Math.toRadians(getRotation())));
                        addStartAndEndPadding(deltaXLeft);
                        break;
                    case XOFFSET_RIGHT:
                        // The same projection without the flip; at rotation 0, dragging right by
                        // 10 px gives +10.
                        int deltaXRight = (int) (x * Math.cos(Math.toRadians(getRotation()))
                                + y * Math.sin(Math.toRadians(getRotation())));
                        addStartAndEndPadding(deltaXRight);
                        break;
                }

                // for next frame
                mLastTouchRawX = rawX;
                mLastTouchRawY = rawY;

                // Only a move that counts closes the options menu and clears the first-event flag,
                // so a small jitter keeps the menu open.
                if (hasMoved) {
                    dismissOptionsPopupMenu();
                    mIsFirstTransformEvent = false;
                }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // A tap on a selected label closes the options menu if it is showing; otherwise it leaves
        // transform mode and clears the active label. A tap on an unselected label selects it.
        if (isTransformModeActive()) {
            if (!isEmpty()) {
                mCallback.setActiveLabel(this);
            }

            // Relies on the options window having been created by the time transform mode is
            // active.
            if (mOptionsWindow.isShowing()) {
                dismissOptionsPopupMenu();
            } else {
                setTransformModeActive(false);
                mCallback.setActiveLabel(null);
            }

            KeyboardUtils.hideKeyboard(getContext());
        } else {
            setTransformModeActive(true);
        }

        return super.performClick();
    }

    //////////////////////////////////////////////////////////////
    //  TextWatcher Callbacks
    //////////////////////////////////////////////////////////////

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit re-measures the label, then shrinks or shifts it so it stays inside the
        // container.
        checkBoundsAndResizeLabel();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Populate the labelDecalView's view elements and style based on this
     * labelDecal model
     *
     * @param labelDecalDescription model for this labelDecal view
     */
    public void populateLabelFromDescription(DrawingLabelDecalDescription labelDecalDescription) {
        DrawingLabelDecalStyle labelDecalStyle = labelDecalDescription.style;

        setText(labelDecalDescription.text);
        // The model font size goes through setTextSize, which caps it at the maximum font size.
        setTextSize(labelDecalDescription.style.textFontSize);
        setFontName(labelDecalStyle.textFontName);
        // The model stores rotation in radians, while the view uses degrees.
        setRotation((float) Math.toDegrees(labelDecalDescription.rotation));
        // The total width padding is split between the two sides; for example, 30 gives 15 on each
        // side.
        setBackgroundPadding((int) (labelDecalDescription.getWidthPadding() / 2.0f));

        // apply x and y modifications to padding
        float heightPadding = labelDecalDescription.getHeightOffset() / 2.0f;
        // Each offset is halved for a single side and truncated by the cast; for example, an
        // offset of 25 gives 12 px at the start and at the end.
        int widthPadding = (int) (labelDecalDescription.getWidthOffset() / 2.0f);

        setTextPadding(widthPadding, (int) heightPadding,
                widthPadding, (int) heightPadding);

        // style background only once it has finished rendered
        Runnable finishRunnable = () -> {
            setTextColorString(labelDecalStyle.textColorCSSString);
            setBorderEnabled(labelDecalStyle.borderEnabled);
            setBackgroundType(labelDecalStyle.backgroundType);
            setBackgroundColorHexString(labelDecalStyle.backgroundColorCSSString);
            setBackgroundPatternUrl(labelDecalStyle.backgroundPatternUrl);
            setBackgroundPatternID(labelDecalStyle.backgroundPatternId);
            setBorderColorHexString(labelDecalStyle.borderColorCSSString);
            setBorderWidth(labelDecalStyle.borderWidth);
            setCornerRadius(labelDecalStyle.borderCornerRadius);
        };

        // The util applies the background to the scroll view and then runs finishRunnable, so the
        // stored style fields and the text colour change only when it calls back.
        DrawingLabelDecalUtil.applyDrawingLabelDecalStyleBackgroundToView(mLabelScrollView,
                labelDecalStyle, finishRunnable::run);
    }

    public void setBackgroundPadding(int viewPadding) {
        // Sets only the horizontal padding; the vertical padding of the scroll view is set to
        // zero.
        mLabelScrollView.setPadding(viewPadding, 0, viewPadding, 0);
    }

    public void setBackgroundPatternID(String backgroundPatternID) {
        mBackgroundPatternID = backgroundPatternID;
    }

    public void setBackgroundPatternUrl(String backgroundPatternUrl) {
        mBackgroundPatternUrl = backgroundPatternUrl;
    }

    public void setBackgroundType(DrawingLabelDecalStyle.BackgroundType backgroundType) {
        mBackgroundType = backgroundType;
    }

    public void setBorderColorHexString(String borderColorHexString) {
        mBorderColorHexString = borderColorHexString;
    }

    public void setBorderEnabled(boolean borderEnabled) {
        mBorderEnabled = borderEnabled;
    }

    public void setBorderWidth(float borderWidth) {
        mBorderWidth = borderWidth;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    public void setFontName(String fontName) {
        mFontName = fontName;

        // Stores the name for getFontName and applies the typeface that DrawingLabelDecalStyle
        // maps it to.
        mLabelEditText.setTypeface(DrawingLabelDecalStyle.getFontFromFontName(getContext(), fontName));
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Attaches the listener to the edit text with this label as the source; a view keeps a
        // single focus listener, so this replaces the one set in init.
        mLabelEditText.setOnFocusChangeListener((v, hasFocus) ->
                listener.onFocusChange(DrawingLabelDecalView.this, hasFocus));
    }

    public void setText(String string) {
        mLabelEditText.setText(string);
        // Places the caret after the last character; string must not be null, because its length
        // is read.
        mLabelEditText.setSelection(string.length());
    }

    /**
     * Sets the text color of the label and stores its hex string
     *
     * @param textColorHexString css friendly hex representation of color (ex. "#FFFFFF")
     */
    public void setTextColorString(String textColorHexString) {
        mTextColorHexString = textColorHexString;
        // Color.parseColor throws IllegalArgumentException on strings it cannot parse; after a
        // successful parse, the host is asked to redraw.
        mLabelEditText.setTextColor(Color.parseColor(textColorHexString));
        mCallback.requestsContainerInvalidation();
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mLabelEditText.setPadding(left, top, right, bottom);
    }

    /**
     * Sets the text size, capped at the maximum label font size
     *
     * @param textSize the scale at which to draw font in pixels
     */
    public void setTextSize(float textSize) {
        // Only the upper limit is enforced here; the lower limit is left to the resize step and
        // resizeTextToFit. The size is set in pixels.
        float maxLabelFontSize = getResources().getDimension(R.dimen.max_label_font_size);

        if (textSize > maxLabelFontSize) {
            textSize = maxLabelFontSize;
        }

        mLabelEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setTransformModeActive(boolean isActive) {
        // Both this view and the edit text get the selected flag; isTransformModeActive reads this
        // view's flag.
        setSelected(isActive);
        mLabelEditText.setSelected(isActive);

        // Turning on shows the handles, sets up the options menu, which shows after the next
        // layout, and marks this label active. Turning off closes both popups and hides the
        // handles, without changing the active label.
        if (isActive) {
            setTransformGroupVisible(true);
            setupOptionsPopupMenu();
            mCallback.setActiveLabel(this);
        } else {
            dismissOptionsPopupMenu();
            dismissStylePopupMenu();
            setTransformGroupVisible(false);
        }
    }

    /**
     * Inflates and shows a pop-up menu
     */
    public void setupOptionsPopupMenu() {
        // Inflates a fresh menu view with new listeners on each call, then shows the popup once a
        // layout pass gives the label's current position.
        Context context = getContext();

        // Inflate
        final View view = inflate(context, R.layout.label_options_popup, null);

        // Get pop up menu items
        TextView editButton = view.findViewById(R.id.edit_menu_button);
        TextView styleButton = view.findViewById(R.id.style_menu_button);
        TextView deleteButton = view.findViewById(R.id.delete_menu_button);
        TextView upFrontButton = view.findViewById(R.id.bring_to_front_menu_button);

        // Apply emoji
        editButton.setText(context.getString(R.string.label_popup_edit, "\uD83D\uDD24"));
        styleButton.setText(context.getString(R.string.label_popup_style, "\uD83C\uDFA8"));
        deleteButton.setText(context.getString(R.string.label_popup_delete, "\u274C"));
        upFrontButton.setText(context.getString(R.string.label_popup_bring_to_front, "\u2B06"));

        // Set up listeners for pop up menu items
        editButton.setOnClickListener(v -> {
            // Turn off transform mode (hide the rotate, resize, and x_offset handles)
            setTransformModeActive(false);

            // The handles are hidden before focusing, so editing starts with no popups.
            focusLabel();
        });

        styleButton.setOnClickListener(v -> {
            // The options menu closes before the style menu opens, so only one popup shows at a
            // time.
            dismissOptionsPopupMenu();
            setupStyleMenu();
        });

        deleteButton.setOnClickListener(v -> {
            // Transform mode is turned off before the dialog opens; the label is removed only
            // through the positive button.
            setTransformModeActive(false);

            View.OnClickListener onClickListener = v1 ->
                    mCallback.removeLabelFromView(DrawingLabelDecalView.this);

            // Confirm deletion, showing at most DIALOG_LINE_LIMIT lines of the label text
            me.drakeet.materialdialog.MaterialDialog deleteLabelDialog = new me.drakeet.materialdialog.MaterialDialog(context);
            deleteLabelDialog.setTitle(context.getString(R.string.delete_label_title));
            String messageString = getText();
            // Splits on any line ending; for example, 20 lines show the first 15 joined by "\n"
            // plus "...", while text of 15 lines or fewer is shown as typed.
            String[] lines = messageString.split("\r\n|\r|\n");
            if (lines.length > DIALOG_LINE_LIMIT) {
                messageString = TextUtils.join("\n",
                        Arrays.copyOf(lines, DIALOG_LINE_LIMIT)) + "...";
            }
            deleteLabelDialog.setMessage(context.getString(R.string.quotes_string, messageString));
            deleteLabelDialog.setPositiveButton(R.string.delete, v1 -> {
                onClickListener.onClick(v1);
                deleteLabelDialog.dismiss();
            });
            deleteLabelDialog.setNegativeButton(R.string.cancel, v12 -> deleteLabelDialog.dismiss());
            deleteLabelDialog.show();
        });

        upFrontButton.setOnClickListener(v -> {
            mCallback.bringLabelToFront(DrawingLabelDecalView.this);
        });

        // Requests a layout so that the global layout listener below runs with the current
        // geometry.
        requestLayout();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measures without limits to get the popup's natural size.
                view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

                Rect containerRect = new Rect();
                getGlobalVisibleRect(containerRect);

                Rect resizeBtnRect = new Rect();
                mResizeButton.getGlobalVisibleRect(resizeBtnRect);

                // Centers the popup over the label; for example, a label spanning 100..300 with a
                // popup 80 px wide gives x = 160.
                int xPosition = (containerRect.right + containerRect.left) / 2
                        - view.getMeasuredWidth() / 2;

                // Placed 50dp above the top of the resize handle; if less than 50dp would remain
                // above the popup, it moves to 8dp below the label instead. For example, at
                // density 1 with handle top 120 and popup height 60, y = 70, and 70 - 60 = 10 <
                // 50, so the popup goes below.
                int yPosition = resizeBtnRect.top;
                yPosition -= DimensionUtils.dpToPixels(context, POPUP_MENU_PADDING_TOP);

                if (yPosition - view.getMeasuredHeight() < DimensionUtils.dpToPixels(context, POPUP_MENU_PADDING_TOP)) {
                    yPosition = containerRect.bottom + DimensionUtils.dpToPixels(context, POPUP_MENU_PADDING_BOTTOM);
                }

                // Show pop up menu
                if (isTransformModeActive()) {
                    if (mOptionsWindow == null) {
                        mOptionsWindow = new PopupWindow(view, view.getMeasuredWidth(), LayoutParams.WRAP_CONTENT);
                    }
                    mOptionsWindow.showAtLocation(DrawingLabelDecalView.this,
                            Gravity.NO_GRAVITY, xPosition, yPosition);
                }

                // The listener is removed after its first run, so each setup places the menu only
                // once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * This inflates a {@link android.widget.PopupWindow} to select a new style
     * for the drawing label decal
     */
    private void setupStyleMenu() {
        // The first call builds the window with the default style and does not show it here; later
        // calls show the existing window at once. In both cases the host is told a popup is
        // visible.
        Context context = getContext();

        // Inflate the style selection view only once
        if (mStylesWindow == null) {
            View stylesView = inflate(context, R.layout.label_style_popup, null);

            DialogHeaderLayout dialogHeaderLayout =
                    stylesView.findViewById(R.id.styles_dialog_header);
            dialogHeaderLayout.setLeftButtonHidden(true);
            dialogHeaderLayout.setTitleText(context.getString(R.string.label_styles_popup_title));
            // The header's right button closes the style menu and returns to the options menu.
            dialogHeaderLayout.setRightButtonClickListener(v -> {
                    dismissStylePopupMenu();
                    setupOptionsPopupMenu(); // return to options menu when clicking back
            });

            // The window is as tall as the root view minus 60dp.
            int height = getRootView().getMeasuredHeight() - DimensionUtils.dpToPixels(context,
                    STYLE_MENU_TOP_BOTTOM_PADDING);
            DrawingLabelDecalStyle currentDrawingLabelDecalStyle =
                    DrawingLabelDecalStyle.getDefaultDrawingLabelDecalStyle(context);
            mStylesWindow = new LabelStylesPopupWindow(stylesView,
                    LayoutParams.WRAP_CONTENT, height, currentDrawingLabelDecalStyle, this);
        } else {
            showLabelStylesWindow();
        }

        mCallback.didUpdatePopupWindowVisibility(true);
    }

    @Override
    public void showLabelStylesWindow() {
        // Prefers the right side of the label and moves left if only the right overflows; if both
        // sides overflow, it takes the side that overflows less, and a tie goes left. For example,
        // with a container 400 wide, a label at 150..250 and a popup 200 wide, both sides overflow
        // by 50, so the popup goes on the left.
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);

        View contentView = mStylesWindow.getContentView();
        contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int containerWidth = mCallback.getContainerSize().getWidthAsInt();
        int popupWidth = contentView.getMeasuredWidth();

        // evaluate popup positioning options
        int rightSide_X = rect.right + popupWidth;
        int leftSide_X = rect.left - popupWidth;

        boolean offRight_Of_Container = rightSide_X > containerWidth;
        boolean offLeft_Of_Container = leftSide_X < 0;

        boolean showRightOfView = true;
        if (offLeft_Of_Container && offRight_Of_Container) {
            int xLengthRight = Math.abs(containerWidth - rightSide_X);
            int xLengthLeft = Math.abs(leftSide_X);

            // show on the side that overflows less
            showRightOfView = xLengthLeft > xLengthRight;
        } else {
            if (offRight_Of_Container) {
                // show on left side
                showRightOfView = false;
            }
        }

        int xPosition = showRightOfView ? rect.right : leftSide_X;
        // The top is always 60dp from the window top, wherever the label is.
        int yPosition = DimensionUtils.dpToPixels(getContext(), STYLE_MENU_TOP_BOTTOM_PADDING);

        mStylesWindow.showAtLocation(mLabelScrollView, Gravity.NO_GRAVITY, xPosition,
                yPosition);
    }

    /**
     * Clamps each coordinate into 0..size, so a center of (-5, 900) in a 400x800 container becomes
     * (0, 800); it does not request a layout.
     */
    public void adjustCenterToFitInBounds() {
        int containerWidth = mCallback.getContainerSize().getWidthAsInt();
        int containerHeight = mCallback.getContainerSize().getHeightAsInt();

        if (mCenterX < 0) {
            mCenterX = 0;
        }

        if (mCenterX > containerWidth) {
            mCenterX = containerWidth;
        }

        if (mCenterY < 0) {
            mCenterY = 0;
        }

        if (mCenterY > containerHeight) {
            mCenterY = containerHeight;
        }
    }

    /**
     * Adjusts the start and end padding of the text and moves the center accordingly.
     *
     * @param offset the x-distance by which to move the centerX
     */
    private void addStartAndEndPadding(int offset) {
        mLabelScrollView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // Half the offset goes to each side, truncated toward zero; for example, start padding 10
        // and offset 6 give 13 px on each side.
        int xPaddingUpdate = getTextPaddingStart() + (offset / 2);

        // Updates only while the new padding stays above zero, so a narrowing drag stops at a
        // positive padding.
        if (xPaddingUpdate > 0) {
            setTextPadding(xPaddingUpdate, getTextPaddingTop(), xPaddingUpdate,
                    getTextPaddingBottom());

            // Moves the center half the offset along the rotated axis toward the dragged handle,
            // so the opposite edge stays in place; at rotation 0, an offset of 6 on the right
            // handle moves the center x by +3.
            float deltaLeft = (float) (offset * Math.cos(Math.toRadians(getRotation())));
            float deltaUp = (float) (offset * Math.sin(Math.toRadians(getRotation())));

            if (mCurrentTransformMode == TransformMode.XOFFSET_RIGHT) {
                mCenterX += deltaLeft / 2;
                mCenterY += deltaUp / 2;
            } else {
                mCenterX -= deltaLeft / 2;
                mCenterY -= deltaUp / 2;
            }
        }
    }

    /**
     * Checks if either:
     * (a) hitting left and right bounds
     * (b) hitting top and bottom bounds
     * If resizing is needed, update the view font size.
     *
     * Also, move the center if it's hitting only one bound.
     */
    private void checkBoundsAndResizeLabel() {
        // Runs only after the view has been laid out, so checks on early edits are skipped.
        if (isLaidOut()) {
            mLabelScrollView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int labelWidth = mLabelScrollView.getMeasuredWidth();
            int labelHeight = mLabelScrollView.getMeasuredHeight();

            Size containerSize = mCallback.getContainerSize();
            int containerWidth = containerSize.getWidthAsInt();
            int containerHeight = containerSize.getHeightAsInt();

            double angle = Math.toRadians(getRotation());

            // Half the label width projected onto the horizontal through |cos|, measured from the
            // center.
            boolean hitLeft = mCenterX - (labelWidth / 2) * Math.abs(Math.cos(angle)) <= 0;
            boolean hitRight = mCenterX + (labelWidth / 2) * Math.abs(Math.cos(angle)) >= containerWidth;
            boolean hitHorizontalBound = hitLeft && hitRight;

            boolean hitTop = mCenterY - (labelHeight / 2) * Math.abs(Math.cos(angle)) <= 0;
            boolean hitBottom = mCenterY + (labelHeight / 2) * Math.abs(Math.cos(angle))
                    >= containerHeight;
            boolean hitVerticalBounds = hitTop && hitBottom;

            // Touching both opposite bounds shrinks the text; touching one bound moves the center
            // inward until that edge just touches it. For example, at rotation 0 with width 200, a
            // center at 50 in a 400-wide container hits left, so the center becomes 100.
            if (hitHorizontalBound || hitVerticalBounds) {
                resizeTextToFit(containerSize, new Size(labelWidth, labelHeight));
            } else {
                if (hitLeft) {
                    mCenterX = (float) ((labelWidth / 2) * Math.abs(Math.cos(angle))); // move right
                }

                if (hitRight) {
                    mCenterX = containerWidth - (float) ((labelWidth / 2) * Math.abs(Math.cos(angle))); // move left
                }

                if (hitTop) {
                    mCenterY = (float) ((labelHeight / 2) * Math.abs(Math.cos(angle))); // move down
                }

                if (hitBottom) {
                    mCenterY = containerHeight - (float) ((labelHeight / 2) * Math.abs(Math.cos(angle))); // move up
                }
            }

            requestLayout();
        }
    }

    /**
     * Get the transform target at the given touch position in this label
     */
    private TransformMode getTouchTarget(int x, int y) {
        // The handles are checked only in transform mode and in a fixed order: resize, rotate,
        // left, right, then the text. Where areas overlap, the earlier target wins. x and y are in
        // this view's coordinates.
        Rect rect = new Rect();

        if (isTransformModeActive()) {
            mResizeButton.getHitRect(rect);
            if (rect.contains(x, y)) {
                return TransformMode.RESIZE;
            }

            mRotateButton.getHitRect(rect);
            if (rect.contains(x, y)) {
                return TransformMode.ROTATE;
            }

            mXOffsetHandleLeft.getHitRect(rect);
            if (rect.contains(x, y)) {
                return TransformMode.XOFFSET_LEFT;
            }

            mXOffsetHandleRight.getHitRect(rect);
            if (rect.contains(x, y)) {
                return TransformMode.XOFFSET_RIGHT;
            }
        }

        mLabelScrollView.getHitRect(rect);
        if (rect.contains(x, y)) {
            return TransformMode.TEXT;
        }

        return TransformMode.NONE;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(getText(), false);
    }

    private void resetTransformMode() {
        // Ends the gesture and always reports that the transform ended, even if none began.
        mMovedMinDistance = false;

        mCurrentTransformMode = TransformMode.NONE;

        mCallback.labelTransformStateDidChange(false);
    }

    /**
     * Resize the label to allow for a fit within the bounds of the parent container.
     */
    private void resizeTextToFit(Size containerSize, Size labelSize) {
        Context context = getContext();

        int containerWidth = containerSize.getWidthAsInt();
        int containerHeight = containerSize.getHeightAsInt();

        int width = labelSize.getWidthAsInt();
        int height = labelSize.getHeightAsInt()
                + DimensionUtils.dpToPixels(context, TRANSFORMATION_TOOLS_VERTICAL_OFFSET);

        // The label fits only if its width and its height plus 120dp are strictly smaller than the
        // container's.
        boolean isResized = width < containerWidth && height < containerHeight;
        float textSize = getTextSize();
        float miniLabelFontSize = getResources().getDimension(R.dimen.min_label_font_size);

        // Shrinks the text 1 px at a time, re-measuring after each step, until it fits or the size
        // is no longer above the minimum; for example, text that fits at 34 px after starting at
        // 40 px takes six rounds.
        while (!isResized && textSize > miniLabelFontSize) {
            textSize -= 1;
            setTextSize(textSize);

            mLabelScrollView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            width = mLabelScrollView.getMeasuredWidth();
            height = mLabelScrollView.getMeasuredHeight() + DimensionUtils.dpToPixels(context,
                    TRANSFORMATION_TOOLS_VERTICAL_OFFSET);
            isResized = width < containerWidth && height < containerHeight;
        }
    }

    private void setBackgroundColorHexString(String backgroundColorHex) {
        mBackgroundColorHexString = backgroundColorHex;
    }

    /**
     * Show/Hide the transform tools for this label (rotate and resize handles, their connectors
     * and the x offset handles)
     *
     * @param visible true if show the buttons
     */
    private void setTransformGroupVisible(boolean visible) {
        // GONE takes the handles and connectors out of layout, not just out of sight.
        int visibility = visible ? View.VISIBLE : View.GONE;

        mRotateButton.setVisibility(visibility);
        mResizeButton.setVisibility(visibility);

        mRotateConnector.setVisibility(visibility);
        mResizeConnector.setVisibility(visibility);

        mXOffsetHandleLeft.setVisibility(visibility);
        mXOffsetHandleRight.setVisibility(visibility);
    }

    /**
     * Handles single and double taps on the label
     */
    public class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap leaves transform mode and starts editing with the keyboard.
            DrawingLabelDecalView.this.setTransformModeActive(false);
            DrawingLabelDecalView.this.focusLabel();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Uses the target found on this tap's ACTION_DOWN: a tap on the text goes through
            // performClick, and a tap on a handle just keeps transform mode on.
            switch (mCurrentTransformMode) {
                case TEXT:
                    DrawingLabelDecalView.this.performClick();
                    break;
                case ROTATE:
                case RESIZE:
                case XOFFSET_LEFT:
                case XOFFSET_RIGHT:
                    DrawingLabelDecalView.this.setTransformModeActive(true);
                    break;
                default:
                    break;
            }

            // The tap's ACTION_UP is consumed here, so the gesture state is reset here instead of
            // in onTouchEvent.
            DrawingLabelDecalView.this.resetTransformMode();
            return true;
        }
    }
}
