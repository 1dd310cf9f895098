/*
 * Measures and places children in wrapped lines along a main axis, which is the width for
 * HORIZONTAL and the height for VERTICAL. onMeasure walks the visible children, adds their main
 * sizes plus margins into lines and tracks the longest line and the sum of line cross sizes.
 * onLayout breaks lines again from the measured sizes and its final bounds, then positions each
 * child, using crossOffset for gravity. Each pass has its own copy of the line-breaking rule, so a
 * change to it belongs in both. setOrientation and setMaxLines request a new layout only when the
 * value changes.
 */
package seesaw.shadowpuppet.co.seesaw.views.FlowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out one after the other and wraps to a new line when the next child does not
 * fit. HORIZONTAL fills rows from left to right, top to bottom; VERTICAL fills columns from top to
 * bottom, left to right. Within a line, a child's LayoutParams.gravity places it across the line
 * (top / centre / bottom of a row, left / centre / right of a column); the default is the start.
 */
public class FlowLayout extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation = HORIZONTAL;
    private int mMaxLines = Integer.MAX_VALUE;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any value other than HORIZONTAL is laid out as vertical, since both passes test only for
     * HORIZONTAL.
     */
    public void setOrientation(int orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    /**
     * Children that would start a line past maxLines are not shown.
     */
    public void setMaxLines(int maxLines) {
        if (mMaxLines != maxLines) {
            mMaxLines = maxLines;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        final boolean horizontal = mOrientation == HORIZONTAL;

        // The main axis is the one lines run along; it wraps only when it is bounded.
        final int mainSpec = horizontal ? widthMeasureSpec : heightMeasureSpec;
        final int mainMode = horizontal ? widthMode : heightMode;
        // Room for one line inside the padding; a width of 400 with 16 px padding on each side
        // leaves 368.
        final int mainLimit = MeasureSpec.getSize(mainSpec) - (horizontal ? paddingH : paddingV);
        // An UNSPECIFIED main axis has no bound, so every child goes on one line.
        final boolean wraps = mainMode != MeasureSpec.UNSPECIFIED;

        int lineMain = 0;
        int lineCross = 0;
        int maxMain = 0;
        int totalCross = 0;
        int childState = 0;
        // Starts at 1 because the first child opens the first line.
        int lineCount = 1;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole parent spec, not against the room left on
            // its line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Collects the children's too-small flags so they reach this view's measured size.
            childState = combineMeasuredStates(childState, child.getMeasuredState());

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childMain = horizontal
                    ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                    : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            final int childCross = horizontal
                    ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // The lineMain > 0 test keeps a child wider than the limit alone on its own line
            // instead of leaving an empty one. With a limit of 368 and children of 200, 150 and
            // 100, the first two make 350, and the third would make 450, so it starts a second
            // line.
            if (wraps && lineMain > 0 && lineMain + childMain > mainLimit) {
                // At the line limit the remaining children add nothing to the measured size.
                if (lineCount == mMaxLines) {
                    break;
                }
                lineCount++;
                maxMain = Math.max(maxMain, lineMain);
                totalCross += lineCross;
                lineMain = 0;
                lineCross = 0;
            }
            lineMain += childMain;
            lineCross = Math.max(lineCross, childCross);
        }
        // The last line is never closed inside the loop, so it is added here.
        maxMain = Math.max(maxMain, lineMain);
        totalCross += lineCross;

        // Maps the main and cross totals back to width and height.
        final int contentWidth = (horizontal ? maxMain : totalCross) + paddingH;
        final int contentHeight = (horizontal ? totalCross : maxMain) + paddingV;

        // The height state is shifted so its too-small flag lands in the height bits.
        setMeasuredDimension(
                resolveSizeAndState(Math.max(contentWidth, getSuggestedMinimumWidth()), widthMeasureSpec, childState),
                resolveSizeAndState(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean horizontal = mOrientation == HORIZONTAL;
        final int mainStart = horizontal ? getPaddingLeft() : getPaddingTop();
        // Uses the bounds actually given, so lines break at the real size even when measuring did
        // not wrap.
        final int mainLimit = horizontal
                ? (r - l) - getPaddingLeft() - getPaddingRight()
                : (b - t) - getPaddingTop() - getPaddingBottom();
        int crossStart = horizontal ? getPaddingTop() : getPaddingLeft();

        final int count = getChildCount();
        int lineFirst = 0;
        // Counts lines started so far; it starts at 0, unlike the measure pass.
        int lineCount = 0;
        while (lineFirst < count) {
            if (lineCount == mMaxLines) {
                // Past the last allowed line: the rest get no room, so they are not drawn.
                for (int i = lineFirst; i < count; i++) {
                    getChildAt(i).layout(0, 0, 0, 0);
                }
                break;
            }
            lineCount++;

            // Collect one line: its end index and its cross size.
            int lineMain = 0;
            int lineCross = 0;
            // lineEnd ends exclusive. GONE children inside the range are skipped again when
            // placing.
            int lineEnd = lineFirst;
            for (; lineEnd < count; lineEnd++) {
                final View child = getChildAt(lineEnd);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childMain = horizontal
                        ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                        : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                final int childCross = horizontal
                        ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                        : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                // Every line takes at least one visible child, so lineFirst always advances and
                // the outer loop ends.
                if (lineMain > 0 && lineMain + childMain > mainLimit) {
                    break;
                }
                lineMain += childMain;
                lineCross = Math.max(lineCross, childCross);
            }

            // Place the line's children.
            int main = mainStart;
            for (int i = lineFirst; i < lineEnd; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();
                if (horizontal) {
                    // Free cross room beside this child. With lineCross 60, a child 40 high and no
                    // margins, space is 20, so centring adds 10 and BOTTOM adds 20.
                    final int space = lineCross - height - lp.topMargin - lp.bottomMargin;
                    // The mask drops horizontal bits, so a combined value such as Gravity.CENTER
                    // still matches CENTER_VERTICAL.
                    final int top = crossStart + lp.topMargin + crossOffset(lp.gravity & Gravity.VERTICAL_GRAVITY_MASK,
                            Gravity.CENTER_VERTICAL, Gravity.BOTTOM, space);
                    final int left = main + lp.leftMargin;
                    child.layout(left, top, left + width, top + height);
                    // Moves past the child and both of its main-axis margins.
                    main += width + lp.leftMargin + lp.rightMargin;
                } else {
                    final int space = lineCross - width - lp.leftMargin - lp.rightMargin;
                    final int left = crossStart + lp.leftMargin + crossOffset(lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK,
                            Gravity.CENTER_HORIZONTAL, Gravity.RIGHT, space);
                    final int top = main + lp.topMargin;
                    child.layout(left, top, left + width, top + height);
                    main += height + lp.topMargin + lp.bottomMargin;
                }
            }

            // The next line starts past this line's largest child, margins included.
            crossStart += lineCross;
            lineFirst = lineEnd;
        }
    }

    /**
     * Offset of a child inside the free cross space of its line for the given gravity.
     */
    private static int crossOffset(int gravity, int center, int end, int space) {
        // The child that sets the line's cross size has no free room and sits at the start.
        if (space <= 0) {
            return 0;
        }
        if (gravity == center) {
            return space / 2;
        }
        if (gravity == end) {
            return space;
        }
        // NO_GRAVITY, TOP or LEFT, and any other value give the start.
        return 0;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Both passes cast to this LayoutParams, so other params are converted through
        // generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margin params keep their margins, while plain params get zero margins.
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /**
     * Margins plus the gravity of the child across its line.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
            // Gravity is copied only from another FlowLayout's params; all others keep NO_GRAVITY.
            if (source instanceof LayoutParams) {
                gravity = ((LayoutParams) source).gravity;
            }
        }
    }
}
