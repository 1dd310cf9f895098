/*
 * Leaves mHeight pixels below every RecyclerView item, the last included, by setting only the
 * bottom offset.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int mHeight;

    public VerticalSpaceItemDecoration(int height) {
        mHeight = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = mHeight;
    }
}
