/*
 * Manages text labels placed over a drawing: it creates them for a container view group, tracks
 * which one is active, and answers the label views' callbacks by adding, removing, raising and
 * redrawing them in the container and dimming the activity while popups show. Labels come from
 * saved descriptions, denormalized against the size given to setSize, or from taps through
 * setupLabel, which also moves the active label between editing, style popup and transform mode.
 * setSize must be called before normalized descriptions are loaded. Once a current style is set,
 * it is applied to new labels and restyles the active one.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.emoji.text.EmojiCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalDescription;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class DrawingDecalController implements DrawingLabelDecalView.DrawingLabelDecalCallbacks {

    public interface LabelActionListener {
        void labelTransformStateDidChange(boolean labelIsTranforming);
    }

    /**
     * Null until setCurrentStyle is called; while null, new labels keep their description's own
     * style.
     */
    private DrawingLabelDecalStyle mCurrentStyle;
    private ViewGroup mContainerLayout;

    private DrawingLabelDecalView mActiveLabel;
    private LabelActionListener mListener;
    /**
     * Container size set through setSize; used to denormalize saved labels, to describe the active
     * label when restyling, and returned to labels as their container size.
     */
    private Size mSize;

    /**
     * The limit check counts all of the container's children.
     */
    private static final int LABEL_LIMIT = 50;

    public DrawingDecalController(ViewGroup containerLayout, LabelActionListener listener) {
        init(containerLayout, listener);
    }

    /**
     * When shouldShowPopupMenuImmediately is false the new label is neither made active nor
     * focused, which is how saved labels are loaded. At the limit no label is made; instead the
     * active label is cleared, an error is shown and the keyboard is hidden.
     */
    private void createAndFocusLabelWithDescription(DrawingLabelDecalDescription description, boolean shouldShowPopupMenuImmediately, int centerX, int centerY) {
        if (mContainerLayout.getChildCount() < LABEL_LIMIT) {
            DrawingLabelDecalView labelView = new DrawingLabelDecalView(mContainerLayout.getContext(), centerX, centerY, this);
            labelView.populateLabelFromDescription(description);

            if (shouldShowPopupMenuImmediately) {
                mActiveLabel = labelView;
                mActiveLabel.focusLabel();
            }
        } else {
            setActiveLabel(null);
            Context context = mContainerLayout.getContext();
            DialogUtils.showErrorMessage(context, context.getString(R.string.label_limit_reached));
            KeyboardUtils.hideKeyboard(context);
        }
    }

    private void init(ViewGroup containerLayout, LabelActionListener listener) {
        EmojiCompat.Config config = new androidx.emoji.bundled.BundledEmojiCompatConfig(containerLayout.getContext());
        config.a(true);
        EmojiCompat.a(config);

        mContainerLayout = containerLayout;
        mListener = listener;
    }

    @Override
    public void addLabelToView(DrawingLabelDecalView labelDecalView) {
        mContainerLayout.addView(labelDecalView);
    }

    @Override
    public void bringLabelToFront(DrawingLabelDecalView labelDecalView) {
        mContainerLayout.bringChildToFront(labelDecalView);
    }

    /**
     * Converts a serialized DrawingLabelDecalDescription object into a DrawingLabelDecalView.
     * If the description's normalized flag is true, it will be denormalized w/r/t the canvas's current size.
     * This one was designed to be used by classes that loop over all of the items in a collection.
     */
    public void createDrawingLabelDecalViewFromDescription(DrawingLabelDecalDescription description) {
        // Relies on setSize having already been called with the canvas's current size.
        if (description.isNormalized()) {
            description = description.denormalizedWithContainerSize(getSize());
        }
        // Creates the view directly, keeping the description's own style.
        createAndFocusLabelWithDescription(description, false, description.getCenterXAsInt(), description.getCenterYAsInt());
    }

    @Override
    public void didUpdatePopupWindowVisibility(boolean isShowing) {
        Context context = mContainerLayout.getContext();
        // Only an Activity context can dim its window overlay; with any other context, dimming is
        // skipped.
        if (context instanceof Activity) {
            ViewUtils.setActivityDimOverlayVisible((Activity) context, isShowing);
        }
    }

    public DrawingLabelDecalView getActiveLabel() {
        return mActiveLabel;
    }

    @Override
    public Size getContainerSize() {
        return mSize;
    }

    public DrawingLabelDecalStyle getCurrentStyle() { return mCurrentStyle; }

    public Size getSize() {
        return mSize;
    }

    @Override
    public void labelTransformStateDidChange(boolean labelIsTransforming) {
        mListener.labelTransformStateDidChange(labelIsTransforming);
    }

    /**
     * Centers the label's measured box on its center point after pulling it back into bounds.
     * Example: center (100, 80) with a measured size of 60x40 lays out at left 70, top 60, right
     * 130, bottom 100. An odd width or height loses one pixel, because the half is rounded down on
     * both sides.
     */
    public void layoutLabel(DrawingLabelDecalView label) {
        if (!label.isInBounds()) {
            label.adjustCenterToFitInBounds();
        }
        // leftX and topY hold the center coordinates, truncated to int.
        int leftX = (int) label.getCenter().x;
        int topY = (int) label.getCenter().y;
        int width = label.getMeasuredWidth();
        int height = label.getMeasuredHeight();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int fromLeftX = leftX - halfWidth;
        int fromTopY = topY - halfHeight;
        int toRightX = leftX + halfWidth;
        int toBottomY = topY + halfHeight;
        label.layout(fromLeftX, fromTopY, toRightX, toBottomY);
    }

    @Override
    public void removeLabelFromView(DrawingLabelDecalView labelDecalView) {
        mContainerLayout.removeView(labelDecalView);
        // Clears the active reference when the removed label was the active one, so later taps do
        // not act on a detached view.
        if (labelDecalView == mActiveLabel) {
            mActiveLabel = null;
        }
    }

    @Override
    public void requestsContainerInvalidation() {
        mContainerLayout.invalidate();
    }

    /**
     * The keyboard is hidden in every case. If the current active label is absent or empty, it
     * loses focus and the new label takes over. A non-empty active label that is tapped again
     * stays active only while in transform mode. A different label takes over from a non-empty
     * one, and the previous one leaves transform mode or, if it was not transforming, loses focus.
     */
    @Override
    public void setActiveLabel(DrawingLabelDecalView activeLabel) {
        Context context = mContainerLayout.getContext();
        KeyboardUtils.hideKeyboard(context);

        if (mActiveLabel != null && !mActiveLabel.isEmpty()) {
            if (mActiveLabel == activeLabel) {
                //the user tapped back on the same active label; it stays active only while in transform mode
                if (!activeLabel.isTransformModeActive()) {
                    mActiveLabel = null;
                }
            } else {
                DrawingLabelDecalView previousLabel = mActiveLabel;
                mActiveLabel = activeLabel;

                //since this is not the same label, the previous one is deactivated
                if (previousLabel.isTransformModeActive()) {
                    previousLabel.setTransformModeActive(false);
                } else {
                    previousLabel.clearFocus();
                }
            }
        } else {
            if (mActiveLabel != null) {
                //release focus from the previous label
                mActiveLabel.clearFocus();
            }
            mActiveLabel = activeLabel;
        }
    }

    public void setCurrentStyle(DrawingLabelDecalStyle style) {
        mCurrentStyle = style;

        if (mActiveLabel != null) {
            // The description is built without normalization at the container size and then given
            // a deep copy of the style, so overwriting the font size with the label's own text
            // size leaves the shared current style unchanged; the label keeps its size but takes
            // the other new style values.
            DrawingLabelDecalDescription description = DrawingLabelDecalDescription.getDescriptionFromDecalView(mActiveLabel, false, mSize);

            DrawingLabelDecalStyle mutableStyle = mCurrentStyle.deepCopy();
            //adjust for label's current size
            mutableStyle.textFontSize = mActiveLabel.getTextSize();

            description.style = mutableStyle;
            mActiveLabel.populateLabelFromDescription(description);
        }
    }

    /**
     * Only deactivation has an effect: the active label leaves transform mode, and true does
     * nothing.
     */
    public void setLayerActive(boolean isActive) {
        if (!isActive) {
            if (mActiveLabel != null) {
                mActiveLabel.setTransformModeActive(false);
            }
        }
    }

    public void setSize(Size size) {
        mSize = size;
    }

    /**
     * Handles a tap on the drawing. With no active label, a new label is created at the
     * description's center. With a non-empty active label: in transform mode without its style
     * popup, transform mode ends and a new label is made; with the style popup showing, the popup
     * is dismissed and the options popup is set up; otherwise the label enters transform mode.
     * With an empty active label, the tap only hides the keyboard.
     */
    public void setupLabel(DrawingLabelDecalDescription description, boolean shouldShowPopupMenuImmediately) {
        int centerX = description.getCenterXAsInt();
        int centerY = description.getCenterYAsInt();

        if (mCurrentStyle != null) {
            // The description is changed in place, so the caller's object also takes the current
            // style.
            description.style = mCurrentStyle;
        }

        if (mActiveLabel == null) {
            createAndFocusLabelWithDescription(description, shouldShowPopupMenuImmediately, centerX, centerY);
        } else {
            //the user tapped the drawing area while a label is active
            Context context = mActiveLabel.getContext();
            KeyboardUtils.hideKeyboard(context);

            if (mActiveLabel != null && !mActiveLabel.isEmpty()) {
                if (mActiveLabel.isTransformModeActive() && !mActiveLabel.isStylePopupShowing()) {
                    //the tap ends transform mode on the active label and creates a new label
                    mActiveLabel.setTransformModeActive(false);
                    createAndFocusLabelWithDescription(description, shouldShowPopupMenuImmediately, centerX, centerY);
                } else {
                    if (mActiveLabel.isStylePopupShowing()) {
                        mActiveLabel.dismissStylePopupMenu();
                        mActiveLabel.setupOptionsPopupMenu();
                    } else {
                        //user tapped on the canvas, put active label into transform mode
                        mActiveLabel.setTransformModeActive(true);
                    }
                }
            }
        }
    }

}
