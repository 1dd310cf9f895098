/*
 * Adds spacing around RecyclerView items: half the spacing on each side, so neighbours sum to a
 * full gap, a full gap below every item, and a full gap above only the item at adapter position 0.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridEqualSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpacing;

    public GridEqualSpaceItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Integer division: a spacing of 7 gives 3 per side, so neighbours end up 6 pixels apart.
        outRect.left = mSpacing / 2;
        outRect.right = mSpacing / 2;
        outRect.bottom = mSpacing;

        // Only the first item gets spacing above it
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mSpacing;
        } else {
            outRect.top = 0;
        }
    }
}
