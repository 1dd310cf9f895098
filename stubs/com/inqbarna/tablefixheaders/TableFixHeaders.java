// Stand-in for com.inqbarna.tablefixheaders.TableFixHeaders, written from the project's use: a
// table view declared in layouts that shows a BaseTableAdapter's cells. Simplified: the whole
// table (header row -1 on top, header column -1 on the left) scrolls in both directions, the
// headers are not pinned, and every cell is built once (no recycling).
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * Any adapter change rebuilds every row and cell from scratch. The library instead lays out again
 * and reuses the cells it already holds.
 */
public class TableFixHeaders extends FrameLayout {
    private final LinearLayout rows;
    private BaseTableAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableFixHeaders(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ScrollView vertical = new ScrollView(context);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        horizontal.addView(rows, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        vertical.addView(horizontal, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        addView(vertical, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BaseTableAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        rebuild();
    }

    private void rebuild() {
        rows.removeAllViews();
        if (adapter == null) return;
        int rowCount = adapter.getRowCount();
        int columnCount = adapter.getColumnCount();
        for (int row = -1; row < rowCount; row++) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            int height = adapter.getHeight(row);
            for (int column = -1; column < columnCount; column++) {
                // convertView is always null here and getItemViewType is never called. The library
                // passes back recycled cells of the same view type.
                View cell = adapter.getView(row, column, null, line);
                if (cell == null) continue;
                line.addView(cell, new LinearLayout.LayoutParams(adapter.getWidth(column), height));
            }
            rows.addView(line, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, height));
        }
    }
}
