/*
 * Provides a freehand drawing surface that also hosts movable label views as its children and
 * feeds composed frames to a video recorder. A touch gesture builds a Path in view pixels, which
 * is kept in mScaledPaths for drawing and, once the finger lifts, is stored as a 0..1 normalized
 * copy in mNormalizedPaths for saving and rescaling. onDraw paints strokes into an offscreen
 * drawing-layer bitmap and copies that cache to the screen. The background, drawing layer and
 * label bitmap are stacked into one composed bitmap, which is handed to the RecordingCallback
 * while it reports recording, either after each draw or from the timekeeper's timer.
 * setupLabelLayer must run before setControlMode, setSize, measure, layout and the label methods,
 * because they use the decal controller without a null check.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import seesaw.shadowpuppet.co.seesaw.activity.recording.AVTimekeeper;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalUtil;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class DrawingView extends ViewGroup implements AVTimekeeper.ElapsedRecordingTimerListener, View.OnTouchListener, Choreographer.FrameCallback {
    private static final String LOG_TAG = DrawingView.class.getSimpleName();

    /**
     * Stroke widths passed to Paint.setStrokeWidth, in canvas pixels; SMALL is the starting pen
     * width and LARGE the starting eraser width.
     */
    public static final int EXTRA_SMALL_PEN_WIDTH = 2;
    public static final int SMALL_PEN_WIDTH = 8;
    public static final int MEDIUM_PEN_WIDTH = 20;
    public static final int LARGE_PEN_WIDTH = 45;

    private static final int DEFAULT_PEN_COLOR = Color.parseColor("#6bace5");
    /**
     * A move shorter than 4 px on both axes adds no segment: from (10,10) to (13,12) is ignored,
     * but to (14,12) extends the path.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Stays true until a background has been painted onto the composed bitmap, and is set true
     * again when a saved drawing image replaces an existing layer.
     */
    private boolean mDoFullDrawAllLayers = true;
    private boolean mHasInitialUserVisibleCanvasDrawCompleted;

    private Bitmap mBackgroundLayerBitmap;
    private BitmapDrawable mBitmapDrawableBackground;
    private BitmapDrawable mBitmapDrawableOverlay;

    /**
     * The same instance is handed to the recording callback through setFlag; it is set true on
     * initializeRecordingListeners and false on unregisterRecordingListener.
     */
    private final AtomicBoolean mIsReadyToProcessFrame;
    private Bitmap mComposedBitmap;
    private Canvas mComposedCanvas;
    private AVTimekeeper mTimekeeper;
    private DrawingViewEvent mDrawingViewEventCallback;
    private ControlMode mControlMode;
    private DrawingDecalController mLabelsController;
    private RecordingCallback mRecordingCallback;
    private Size mSize;
    private int mPenWidth = SMALL_PEN_WIDTH;
    private int mCurrentColorPickerColor;
    private int mEraserWidth = LARGE_PEN_WIDTH;
    private Canvas mDrawingLayerCanvas;
    /**
     * Stroke in progress, in view pixels; it is created at touch down in DRAW or ERASE mode and
     * extended by touchMove.
     */
    private Path mScaledPath;
    private final Matrix mMatrix;
    private final Rect mInvalidationRect;
    /**
     * Last accepted touch point; touchUp also uses it as the center of a new label in LABEL mode.
     */
    private float mX;
    private float mY;
    /**
     * Wall-clock start of the latest onDraw, read by the move throttle and by the timer so that
     * idle frames can still be posted.
     */
    private long mLastDrawStart;
    /**
     * Paint for the next stroke. Settings changes null it instead of mutating it, so strokes
     * already stored keep the Paint object they were drawn with.
     */
    private Paint mPaint;
    private Bitmap mDrawingLayerBitmap;
    private Bitmap mLabelBitmap;
    /**
     * Strokes in view pixels, in drawing order; the last entry may be a stroke still in progress.
     */
    private final ArrayList<Pair<Path, Paint>> mScaledPaths;
    /**
     * The same strokes scaled into 0..1 on each axis; only finished strokes are added here.
     */
    private final ArrayList<Pair<Path, Paint>> mNormalizedPaths;

    public enum ControlMode {
        DRAW, ERASE, LABEL
    }

    public interface RecordingCallback {
        boolean isRecording();
        void addFrame(Bitmap bitmap);
        void setFlag(AtomicBoolean ready);
    }

    public interface DrawingViewEvent {
        void onChange(MotionEvent event);
    }

    public int getEraserWidth() {
        return mEraserWidth;
    }

    public int getPenWidth() {
        return mPenWidth;
    }

    /**
     * Returns the live list, so changes made by the caller affect what restorePaths rebuilds.
     */
    public ArrayList<Pair<Path, Paint>> getNormalizedPaths() {
        return mNormalizedPaths;
    }

    /**
     * Replaces the normalized strokes, then rebuilds the pixel strokes from them.
     */
    public void setNormalizedPaths(final ArrayList<Pair<Path, Paint>> normalizedPaths) {
        mNormalizedPaths.clear();
        mNormalizedPaths.addAll(normalizedPaths);
        restorePaths();
    }

    /**
     * Scales by mSize, not the current view size: with mSize 800x600, the normalized point
     * (0.5,0.25) becomes (400,150). Each rebuilt path keeps its original Paint.
     */
    private void restorePaths() {
        mScaledPaths.clear();
        Matrix matrix = new Matrix();
        matrix.setScale(mSize.width, mSize.height);

        for(Pair<Path, Paint> p : mNormalizedPaths) {
            Path target = new Path();
            p.first.transform(matrix, target);

            mScaledPaths.add(new Pair<>(target, p.second));

        }

        invalidate();
    }

    public ControlMode getControlMode() {return mControlMode; }
    public Bitmap getLabelLayerBitmap() { return mLabelBitmap; }
    public Bitmap getDrawingLayerBitmap() {return mDrawingLayerBitmap; }
    /**
     * Re-renders every layer before returning, so the bitmap reflects the current strokes and
     * labels.
     */
    public Bitmap getComposedBitmap() {
        drawAllLayersOntoComposedBitmap();
        return mComposedBitmap;
    }

    public DrawingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);

        mIsReadyToProcessFrame = new AtomicBoolean();
        mMatrix = new Matrix();
        mInvalidationRect = new Rect();
        mScaledPaths = new ArrayList<>();
        mNormalizedPaths = new ArrayList<>();
        mSize = new Size();
    }

    /**
     * Registers for timer ticks, raises the shared ready flag and passes it to the callback, then
     * posts a first frame right away if recording is already running.
     */
    public void initializeRecordingListeners(AVTimekeeper timekeeper, RecordingCallback clickListener) {
        mTimekeeper = timekeeper;
        mTimekeeper.addElapsedTimerListener(this);
        mRecordingCallback = clickListener;

        mIsReadyToProcessFrame.set(true);

        mRecordingCallback.setFlag(mIsReadyToProcessFrame);
        Log.d(LOG_TAG, "Recording event listeners initialized at " + System.currentTimeMillis());
        postFrameToVideoThreadIfNecessary();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
    }

    @Override
    public void notifyTimerChanged(long currentTime) {
        // The tick may arrive off the UI thread, so frame posting is sent to the UI thread.
        // Nothing is posted when the context is not an Activity.
        if (System.currentTimeMillis() - mLastDrawStart > 250 && !Thread.currentThread().isInterrupted() && getContext() instanceof Activity) { //only post a frame when no redraw happened in the last 250 ms
            ((Activity) getContext()).runOnUiThread(this::postFrameToVideoThreadIfNecessary);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops timer callbacks from reaching a view that is no longer attached.
        if (mTimekeeper != null) {
            mTimekeeper.removeElapsedTimerListener(this);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Recorded before any drawing so that both the move throttle and the timer's 250 ms check
        // measure from the start of this pass.
        mLastDrawStart = System.currentTimeMillis();

        // The label layer is rebuilt only while recording in LABEL mode, so recorded frames show
        // labels being edited.
        if (mControlMode == ControlMode.LABEL && mRecordingCallback != null && mRecordingCallback.isRecording()) {
            updateLabelBitmapFromViews();
        }

        // This branch repeats on every draw until a background exists, because only
        // drawBackgroundLayerOntoComposedBitmap clears the flag, and only when a background
        // drawable is set.
        if (mDoFullDrawAllLayers) {
            //first draw -- initial onDraw call performs a full draw call scenario

            if (!mHasInitialUserVisibleCanvasDrawCompleted) {
                drawFreshRedrawOfUserVisibleDrawingLayer(canvas);
                mHasInitialUserVisibleCanvasDrawCompleted = true;
            }

            //normal draw calls hit a "partial step" and draw the drawing layer from the cache
            drawCachedDrawingLayerOntoUserVisibleDrawingLayer(canvas);

            drawBackgroundLayerOntoComposedBitmap();
        } else if (mScaledPaths.size() > 0) {
            // The newest stroke is painted in full onto the cached layer each time; it keeps
            // growing as touchMove extends the same Path object.
            drawLastDrawingPathOntoDrawingLayerBitmap(mScaledPaths.get(mScaledPaths.size() - 1));
            drawCachedDrawingLayerOntoUserVisibleDrawingLayer(canvas);
        } else {
            //no paths: rebuild the drawing layer from the previously saved drawing image
            drawFreshRedrawOfUserVisibleDrawingLayer(canvas);
        }

        // Every draw also supplies a video frame while recording.
        postFrameToVideoThreadIfNecessary();
    }

    /**
     * Sizes the saved-image drawable to the view, paints the saved image into the drawing layer
     * and copies that layer to the screen.
     */
    private void drawFreshRedrawOfUserVisibleDrawingLayer(Canvas canvas) {
        Log.d(LOG_TAG, "FULL UI Redraw");

        if (mBitmapDrawableOverlay != null) {
            mBitmapDrawableOverlay.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        drawPreviouslySavedDrawingImage();

        drawCachedDrawingLayerOntoUserVisibleDrawingLayer(canvas);
    }

    /**
     * Paints the saved image and then every pixel stroke, in order, into the drawing layer, and
     * copies the layer onto the composed bitmap.
     */
    private void drawAllUserCreatedDrawingsOntoComposedBitmap() {
        drawPreviouslySavedDrawingImage();

        for (Pair<Path, Paint> pathWithPaint : mScaledPaths) {
            mDrawingLayerCanvas.drawPath(pathWithPaint.first, pathWithPaint.second);
        }

        // A null Paint draws with the default source-over blending, so transparent pixels in the
        // drawing layer, including erased ones, let the background show through.
        mComposedCanvas.drawBitmap(mDrawingLayerBitmap, 0, 0, null);
    }


    private void drawLastDrawingPathOntoDrawingLayerBitmap(Pair<Path, Paint> lastPathWithPaint) {
        mDrawingLayerCanvas.drawPath(lastPathWithPaint.first, lastPathWithPaint.second);
    }

    /**
     * Creates the composed layer on first use and paints the background into it. The full-draw
     * flag is cleared only when a background drawable exists.
     */
    private void drawBackgroundLayerOntoComposedBitmap() {
        if (mComposedCanvas == null) {
            createComposedLayer();
        }

        if (mBitmapDrawableBackground != null) {
            mComposedCanvas.drawBitmap(mBackgroundLayerBitmap, 0, 0, null);
            mDoFullDrawAllLayers = false;
        }
    }

    private void drawPreviouslySavedDrawingImage() {

        // The drawing layer is created on first use, sized to the background bitmap if one exists,
        // or else to the measured view size.
        if (mDrawingLayerBitmap == null) {
            createDrawingLayer();
        }

        if (mBitmapDrawableOverlay != null) {
            mDrawingLayerCanvas.drawBitmap(mBitmapDrawableOverlay.getBitmap(), 0, 0, null);
        }
    }

    private void drawCachedDrawingLayerOntoUserVisibleDrawingLayer(Canvas canvas) { //this method should be called onDraw for partial/normal draw calls to prevent losing previous contents
        if (mDrawingLayerBitmap != null) {
            canvas.drawBitmap(mDrawingLayerBitmap, 0, 0, null);
        }
    }

    private void drawLabelLayerToComposedBitmap() {
        if (mLabelBitmap != null) {
            mComposedCanvas.drawBitmap(mLabelBitmap, 0, 0, null); //stamp out label decal view bitmaps onto a single bitmap layer (static representation of decal views)
        }
    }

    /**
     * Only the active label and labels not yet laid out are positioned by the controller; other
     * labels keep their current bounds. Every child is cast to DrawingLabelDecalView.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            DrawingLabelDecalView label = (DrawingLabelDecalView) getChildAt(i);

            if (label == mLabelsController.getActiveLabel() || !label.isLaidOut()) {
                mLabelsController.layoutLabel(label);
            }
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Outside LABEL mode every touch is taken from the labels, so strokes can pass over them
        // and reach onTouch.
        if (mControlMode != ControlMode.LABEL) {
            return true;
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against this view's own specs, and only those that pass the check
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) { //only measure the labels that are not laid out yet or are active
            DrawingLabelDecalView label = (DrawingLabelDecalView) getChildAt(i);

            if (!label.isLaidOut() || mLabelsController.getActiveLabel() == label) {
                measureChild(label, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rescales the normalized strokes using mSize, not the new w and h.
        super.onSizeChanged(w, h, oldw, oldh);

        restorePaths();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The previous point is read before touchStart or touchMove changes mX and mY, so the
        // invalidation rectangle covers the new segment.
        float eventX = event.getX();
        float eventY = event.getY();
        float previousEventX = mX;
        float previousEventY = mY;

        if (mDrawingViewEventCallback != null) {
            // The listener receives every event before mode handling, in all modes.
            mDrawingViewEventCallback.onChange(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(eventX, eventY);
                break;

            case MotionEvent.ACTION_MOVE:

                // When throttled, the move is dropped entirely; the next accepted move extends the
                // path from the last accepted point.
                if (isDrawingAllowed()) {
                    touchMove(eventX, eventY);
                    updateInvalidationRect(previousEventX, previousEventY, eventX, eventY);
                    invalidate(mInvalidationRect);
                }

                break;

            case MotionEvent.ACTION_UP:
                touchUp();
                updateInvalidationRect(previousEventX, previousEventY, eventX, eventY);
                invalidate(mInvalidationRect);

                break;
        }

        // Always consumes the event so that the rest of the gesture, including MOVE and UP, keeps
        // arriving.
        return true;
    }

    /**
     * No timekeeper or ERASE mode means no limit. Otherwise, the time since the last onDraw must
     * reach the frame interval that AVTimekeeper derives from its current frame rate.
     */
    private boolean isDrawingAllowed() {
        //throttle touch move while recording
        return mTimekeeper == null ||
                mControlMode == ControlMode.ERASE ||
                System.currentTimeMillis() - mLastDrawStart >= AVTimekeeper.calculateFrameTimeInterval(mTimekeeper.getFrameRate());
    }

    /**
     * The same composed bitmap object is passed on every call and is drawn over again on the next
     * one.
     */
    private void postFrameToVideoThreadIfNecessary() {
        if (mRecordingCallback != null && mRecordingCallback.isRecording()) {
            drawAllLayersOntoComposedBitmap();
            mRecordingCallback.addFrame(mComposedBitmap);
        }
    }

    /**
     * The start point is stored even in LABEL mode, because touchUp places new labels at mX and
     * mY.
     */
    private void touchStart(float x, float y) {
        mX = x;
        mY = y;

        if (mControlMode == ControlMode.LABEL) {
            return;
        }

        if (mPaint == null) {
            createPaint();
        }

        // The new path enters the pixel list at once so that onDraw can show it while the finger
        // is still down.
        mScaledPath = new Path();
        mScaledPath.moveTo(x, y);

        Pair<Path, Paint> pairMember = new Pair<>(mScaledPath, mPaint);
        mScaledPaths.add(pairMember);
    }

    private void touchMove(float x, float y) {
        if (mControlMode == ControlMode.LABEL) {
            return;
        }

        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as the control point and the midpoint as the end point,
            // which smooths the curve. From (0,0) to (10,4), the control point is (0,0), the end
            // point is (5,2), and (10,4) becomes the new previous point.
            mScaledPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touchUp() {
        if (mControlMode == ControlMode.LABEL) {
            DrawingLabelDecalDescription labelDesc = DrawingLabelDecalDescription.getDefaultDrawingLabelDecalDescription(getContext());
            labelDesc.setCenter(mX, mY);

            // A value of 0 means no color was picked, so a fully transparent pick also leaves the
            // default text color.
            if (mCurrentColorPickerColor != 0) { //user has set a color with color picker
                labelDesc.style.textColorCSSString = DrawingLabelDecalView.getColorHexStringFromColor(mCurrentColorPickerColor);
            }

            mLabelsController.setupLabel(labelDesc, true);
        } else {
            // Closes the gap between the last midpoint and the last accepted point.
            mScaledPath.lineTo(mX, mY);
            // Divides by the view size: in an 800x600 view, (400,150) becomes (0.5,0.25).
            // restorePaths multiplies by mSize instead, so the round trip returns the same pixels
            // only while the view size equals mSize.
            mMatrix.setScale(1 / (float)getWidth(), 1 / (float) getHeight());
            Path target = new Path();
            mScaledPath.transform(mMatrix, target);

            // The normalized pair shares the same Paint object as its pixel counterpart.
            Pair<Path, Paint> pairMember = new Pair<>(target, mPaint);
            mNormalizedPaths.add(pairMember);
        }
    }

    /**
     * Builds the segment's bounding box. Right and bottom are raised by one because Rect treats
     * them as exclusive, and they are capped at the view size. For (10.7,20) to (5.2,30), the
     * result is left 5, top 20, right 11, bottom 31.
     */
    private void updateInvalidationRect(final float startX, final float startY, final float stopX, final float stopY) {
        int left = (int)Math.min(startX, stopX);
        int top = (int)Math.min(startY, stopY);
        int right = (int)Math.max(startX, stopX);
        if (right < getWidth()) {
            right += 1;
        }
        else {
            right = getWidth();
        }
        int bottom = (int)Math.max(startY, stopY);
        if (bottom < getHeight()) {
            bottom += 1;
        }
        else {
            bottom = getHeight();
        }
        mInvalidationRect.set(left, top, right, bottom);
    }

    /**
     * Nulling the paint makes the next stroke build a Paint for the new mode. Label children can
     * take focus only in LABEL mode.
     */
    public void setControlMode(final ControlMode mode) {
        mControlMode = mode;
        mPaint = null;

        setDescendantFocusability(mode == ControlMode.LABEL ? FOCUS_BEFORE_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);

        switch (mode) {
            case DRAW:
                // Disable the transform mode for movable views
                mLabelsController.setLayerActive(false);
                break;
            case ERASE:
                // Disable the transform mode for movable views
                mLabelsController.setLayerActive(false);
                break;
            case LABEL:
                // Enable the transform mode for movable views
                mLabelsController.setLayerActive(true);
                break;
        }

        // ERASE mode also bypasses the move throttle in isDrawingAllowed.
        if (mTimekeeper != null) {
            if (mControlMode == ControlMode.ERASE) {
                mTimekeeper.setMinFrameRate(12.0);
            }
            else {
                mTimekeeper.setMinFrameRate(1.0);
            }
        }
    }

    /**
     * Called only from touchStart, after LABEL mode has returned, so only the DRAW and ERASE
     * branches apply. If no mode was ever set, the Paint keeps its defaults.
     */
    private void createPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        if (mControlMode == ControlMode.ERASE) {
            // CLEAR sets the covered pixels of the drawing layer to transparent, so the background
            // shows there once layers are composed.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setColor(Color.TRANSPARENT);
            mPaint.setAlpha(0x00);
            mPaint.setStrokeWidth(mEraserWidth);
        } else if (mControlMode == ControlMode.DRAW) {
            mPaint.setXfermode(null);

            // A picker value of 0 falls back to the default pen color.
            if (mCurrentColorPickerColor == 0) {
                mPaint.setColor(DEFAULT_PEN_COLOR);
            } else { //use provided color
                mPaint.setColor(mCurrentColorPickerColor);
            }

            mPaint.setStrokeWidth(mPenWidth);
        }
    }

    /**
     * Sized to the background bitmap if one exists, otherwise to the measured view size.
     */
    private void createComposedLayer() {
        if(mBackgroundLayerBitmap != null) {
            createComposedLayer(mBackgroundLayerBitmap.getWidth(), mBackgroundLayerBitmap.getHeight());
        }
        else {
            createComposedLayer(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    private void createDrawingLayer() {
        if (mBackgroundLayerBitmap != null) {
            createDrawingLayer(mBackgroundLayerBitmap.getWidth(), mBackgroundLayerBitmap.getHeight());
        } else {
            createDrawingLayer(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Built only once; later size changes do not recreate it. A width or height below 1, as before
     * measuring, falls back to the display size.
     */
    private void createComposedLayer(final int width, final int height) {
        if(mComposedBitmap == null) {
            if (width < 1 || height < 1) {
                mComposedBitmap = createLayerFromDefaultDisplayDimensions();
            } else {
                mComposedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            mComposedCanvas = new Canvas(mComposedBitmap);

            Log.d(LOG_TAG, "Created composed layer bitmap: width = " + mComposedBitmap.getWidth() + " height = " + mComposedBitmap.getHeight());
        }
    }

    private void createDrawingLayer(final int width, final int height) {
        if(mDrawingLayerBitmap == null) {
            if (width < 1 || height < 1) {
                mDrawingLayerBitmap = createLayerFromDefaultDisplayDimensions();
            } else {
                mDrawingLayerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            mDrawingLayerBitmap.eraseColor(Color.TRANSPARENT);
            mDrawingLayerCanvas = new Canvas(mDrawingLayerBitmap);

            Log.d(LOG_TAG, "Created drawing (foreground) layer bitmap: width = " + mDrawingLayerBitmap.getWidth() + " height = " + mDrawingLayerBitmap.getHeight());
        }
    }

    /**
     * Display width and height are each passed through getSingleDimensionDivisibleByTwo before the
     * bitmap is allocated.
     */
    private Bitmap createLayerFromDefaultDisplayDimensions() {
        Size displaySize = ViewUtils.getDisplayDimensions(getContext());

        int width = ComposeItemUtils.getSingleDimensionDivisibleByTwo(displaySize.getWidthAsInt());
        int height = ComposeItemUtils.getSingleDimensionDivisibleByTwo(displaySize.getHeightAsInt());

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Walks the children in the same order and with the same emptiness filter as
     * getNormalizedLabelDescriptionsFromView, so index i of both lists describes the same label.
     */
    public ArrayList<Bitmap> getLabelBitmaps() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            DrawingLabelDecalView label = (DrawingLabelDecalView)getChildAt(i);

            if (!label.isEmpty()) { //only add non-empty decals (e.g. labels/text)
                bitmaps.add(label.getLabelBitmap());
            }
        }

        return bitmaps;
    }

    public List<DrawingLabelDecalDescription> getNormalizedLabelDescriptionsFromView() {
        final ArrayList<DrawingLabelDecalDescription> labelDescriptions = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            DrawingLabelDecalView decalView = (DrawingLabelDecalView) getChildAt(i);

            if (!decalView.isEmpty()) { //only add non-empty decals (e.g. labels/text)
                // Each description is normalized against the controller's size.
                labelDescriptions.add(DrawingLabelDecalDescription.getDescriptionFromDecalView(decalView, true, mLabelsController.getSize()));
            }
        }

        return labelDescriptions;
    }

    /**
     * An unchanged width keeps the current Paint; a new width applies from the next stroke on, and
     * finished strokes keep their old width.
     */
    public void setEraserWidth(final int width) {
        if (width == mEraserWidth) {
            return;
        }

        mEraserWidth = width;
        mPaint = null;
    }

    public void setPenWidth(final int width) {
        if (width == mPenWidth) {
            return;
        }

        mPenWidth = width;
        mPaint = null;
    }

    /**
     * Requires existing layout params. mSize is what restorePaths and the label bitmap scale with;
     * the resize itself reaches restorePaths through onSizeChanged.
     */
    public void setSize(Size size) {
        mSize = size;
        mLabelsController.setSize(size);

        // Make the view's size simply the size of the canvas bitmap.
        ViewGroup.LayoutParams viewGroupLayoutParams = getLayoutParams();
        viewGroupLayoutParams.width = size.getWidthAsInt();
        viewGroupLayoutParams.height = size.getHeightAsInt();
        setLayoutParams(viewGroupLayoutParams);
    }

    public void deactivateLabels() {
        mLabelsController.setActiveLabel(null);
    }

    /**
     * Also recolors the controller's current label style, if it has one, so new labels use the
     * picked color.
     */
    public void setColorPickerColor(final int colorFromPicker) {
        if (colorFromPicker == mCurrentColorPickerColor) {
            return;
        }

        mCurrentColorPickerColor = colorFromPicker;
        mPaint = null;

        DrawingLabelDecalStyle style = mLabelsController.getCurrentStyle();

        if (style != null) {
            style.textColorCSSString = DrawingLabelDecalView.getColorHexStringFromColor(mCurrentColorPickerColor);
        }
    }

    public void setImageBackground(final Bitmap image) {
        if (image != null) {
            // Marks the image as having no alpha, so it is treated as opaque when drawn beneath
            // the other layers.
            image.setHasAlpha(false);
            mBackgroundLayerBitmap = image;
            mBitmapDrawableBackground = new BitmapDrawable(getContext().getResources(), image);
            mBitmapDrawableBackground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        } else {
            // Only the drawable is cleared; because drawBackgroundLayerOntoComposedBitmap checks
            // the drawable, the background stops being painted.
            mBitmapDrawableBackground = null;
        }
    }

    public void setPreviouslySavedDrawingImage(Bitmap image) { //resume drawing from a previously saved drawing image
        if (image != null) {
            mBitmapDrawableOverlay = new BitmapDrawable(getContext().getResources(), image);

            // If no drawing layer exists yet, it is created at the saved image's size; otherwise
            // the next onDraw is forced to do a full redraw.
            if (mDrawingLayerBitmap == null) {
                createDrawingLayer(mBitmapDrawableOverlay.getBitmap().getWidth(),
                        mBitmapDrawableOverlay.getBitmap().getHeight());
            } else {
                mDoFullDrawAllLayers = true;
            }

            drawPreviouslySavedDrawingImage();

        } else {
            mBitmapDrawableOverlay = null;
        }
    }

    public void setAllLabelsHidden(boolean isHidden) {
        // GONE both hides the labels and leaves them out of layout.
        int visibility = isHidden ? View.GONE : View.VISIBLE;

        for (int i = 0; i < getChildCount(); i++) {
            DrawingLabelDecalView label = (DrawingLabelDecalView)getChildAt(i);
            label.setVisibility(visibility);
        }
    }

    /**
     * Treats the last child, drawn on top, as the top-most label; at least one child must exist.
     */
    public void setTopMostLabelActive(boolean shouldActivate) {
        DrawingLabelDecalView topLabel = (DrawingLabelDecalView) getChildAt(getChildCount() - 1);

        if (shouldActivate) {
            mLabelsController.setActiveLabel(topLabel);
            topLabel.setTransformModeActive(true);
        } else {
            topLabel.setTransformModeActive(false);
            mLabelsController.setActiveLabel(null);
        }
    }

    public void updateLabelStyle(final DrawingLabelDecalStyle style) {
        mLabelsController.setCurrentStyle(style);
    }

    public void updateActiveLabelUIWithColor(final int color) {
        final String colorHexString = DrawingLabelDecalView.getColorHexStringFromColor(color);
        DrawingLabelDecalView activeLabel = mLabelsController.getActiveLabel();

        if (activeLabel != null) {
            activeLabel.dismissOptionsPopupMenu();
            activeLabel.setTextColorString(colorHexString);
        }
    }

    public void setupLabelViewsFromDescriptionList(List<DrawingLabelDecalDescription> descriptions) {
        for (DrawingLabelDecalDescription description : descriptions) {
            // Descriptions that are not yet normalized are scaled against the controller's size
            // before the view is created.
            if (!description.isNormalized()) {
                description = description.normalizedWithContainerSize(mLabelsController.getSize());
            }

            mLabelsController.createDrawingLabelDecalViewFromDescription(description);
        }
    }

    /**
     * Must run before setControlMode, setSize, measuring, layout and the label methods, all of
     * which use the controller directly.
     */
    public void setupLabelLayer(DrawingDecalController.LabelActionListener listener) {
        mLabelsController = new DrawingDecalController(this, listener);
    }

    /**
     * Does nothing until mSize is positive. The center uses integer division, so 801x600 gives
     * (400,300).
     */
    public void setupNewDefaultLabelAtCanvasCenter() {
        DrawingLabelDecalDescription description = DrawingLabelDecalDescription.getDefaultDrawingLabelDecalDescription(getContext());
        int width = mSize.getWidthAsInt();
        int height = mSize.getHeightAsInt();

        if (width > 0 && height > 0) {
            description.setCenter(width / 2, height / 2);
            setupAndFocusLabel(description);
        }
    }

    public void setupAndFocusLabel(final DrawingLabelDecalDescription description) {
        mLabelsController.setupLabel(description, true);
    }

    public void prepareLabelsForComposedBitmap() {
        KeyboardUtils.hideKeyboard(getContext());

        for (int i = 0; i < getChildCount(); i++) {
            DrawingLabelDecalView labelView = (DrawingLabelDecalView) getChildAt(i);
            labelView.setTransformModeActive(false);
            mLabelsController.setActiveLabel(null);
        }

        // Repeated after the loop so the active label is cleared even when there are no children.
        mLabelsController.setActiveLabel(null);
        updateLabelBitmapFromViews();
    }

    private void drawAllLayersOntoComposedBitmap() {
        // The order sets the stacking: background at the bottom, strokes above it, labels on top.
        drawBackgroundLayerOntoComposedBitmap();
        drawAllUserCreatedDrawingsOntoComposedBitmap();
        drawLabelLayerToComposedBitmap();
    }

    private void updateLabelBitmapFromViews() {
        ArrayList<Bitmap> decalBitmaps = getLabelBitmaps();
        List<DrawingLabelDecalDescription> descs = getNormalizedLabelDescriptionsFromView();
        // Depends on the two lists lining up index by index; mSize is passed as both size
        // arguments.
        mLabelBitmap = DrawingLabelDecalUtil.createScaledLabelsBitmapWithNormalizedDescriptions(decalBitmaps, descs, mSize, mSize);
    }

    public boolean hasLabels() {
        return getChildCount() > 0;
    }

    public void registerDrawingViewEventListener(DrawingViewEvent listener) {
        mDrawingViewEventCallback = listener;
    }

    public void unregisterRecordingListener() {
        mRecordingCallback = null;
        // Lowers the flag that was shared with the callback that has just been removed.
        mIsReadyToProcessFrame.set(false);
    }

    public void unregisterDrawingViewEventListener() {
        mDrawingViewEventCallback = null;
    }

    /**
     * Clears the saved image and both stroke lists, wipes the drawing layer to transparent and
     * repaints the background onto the composed bitmap. The drawing layer canvas must already
     * exist.
     */
    public void eraseAll() {
        setPreviouslySavedDrawingImage(null);

        mNormalizedPaths.clear();
        mScaledPaths.clear();
        mDrawingLayerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawBackgroundLayerOntoComposedBitmap();
        invalidate();
    }
}
