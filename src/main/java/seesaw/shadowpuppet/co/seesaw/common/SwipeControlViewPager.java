/*
 * A ViewPager whose swiping stays off until setPagingEnabled(true) is called, since mEnabled
 * starts false.
 */
package seesaw.shadowpuppet.co.seesaw.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeControlViewPager extends ViewPager {

    private boolean mEnabled;

    public SwipeControlViewPager(Context context) {
        super(context);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, && short-circuits, so the pager never sees the event and returns false,
        // leaving the event to other views.
        return mEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
