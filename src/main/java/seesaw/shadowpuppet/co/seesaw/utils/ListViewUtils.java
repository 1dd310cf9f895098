/*
 * Helpers for moving and inspecting list views by adapter position: finding the visible child for
 * a position, jumping or smooth-scrolling to a row, and making the scroll bar appear.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class ListViewUtils {

    /**
     * Scrolls one pixel down and back, so the net offset is zero, but the scroll itself makes the
     * scroll bar show.
     */
    public static void flashScrollBar(final ListView view) {
        view.scrollBy(0, 1);
        view.scrollBy(0, -1);
    }

    /**
     * Children are indexed from the first visible row. Example: first visible 10, position 12
     * gives child 2; position 9 gives -1, which returns null.
     */
    private static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the on-screen child when the position is visible. Otherwise it asks the adapter for
     * a new view with no convertView; that view is not attached to the list.
     */
    public static View getViewByPosition(final ListView view, final int position) {
        final int firstPosition = view.getFirstVisiblePosition();
        final int lastPosition = firstPosition + view.getChildCount() - 1;
        if (position >= firstPosition && position <= lastPosition) {
            return view.getChildAt(position - firstPosition);
        } else {
            return view.getAdapter().getView(position, null, view);
        }
    }

    /**
     * From API 21 the row is placed offset pixels below the top. On older versions offset is not
     * used: the row is selected, then a posted call scrolls one item up.
     */
    public static void scrollToRow(final ListView listView, int position, final int offset) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(position, offset);
        } else {
            listView.setSelection(position);
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollByOffset(-1); // scroll a bit up in the list view
                }
            });
        }
    }

    /**
     * Returns early when the target child is already at the top, or lies below the top while the
     * list can no longer scroll down.
     */
    public static void smoothScrollToPosition(final AbsListView view, final int position) {
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled
        // to its end
        if ((child != null) && ((child.getTop() == 0)
                || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            return;
        }

        // Replaces any existing scroll listener; when scrolling goes idle it removes itself,
        // leaving no listener, and posts a setSelection that snaps exactly to the position.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    absListView.setOnScrollListener(null);
                    // Snap to the exact position once scrolling has stopped
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            absListView.setSelection(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
            }
        });

        // The smooth scroll is posted, so it starts from the looper after this method returns,
        // with the listener already installed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }
}
