// Stand-in for TableFixHeaders' com.inqbarna.tablefixheaders.adapters.BaseTableAdapter, written
// from the project's subclass: supplies the cells of a table whose row -1 is the header row and
// column -1 the header column, with per-column widths and per-row heights in pixels.
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTableAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    /** Number of rows, headers not counted. */
    public abstract int getRowCount();

    /** Number of columns, headers not counted. */
    public abstract int getColumnCount();

    /** The view of cell (row, column); -1 is the header row/column. */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /** Tells the table to build its cells again. */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }
}
