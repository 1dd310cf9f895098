package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter and puts a prompt row in front of its items. The prompt is shown in the
 * closed spinner while it is selected, and an empty row stands for it in the drop-down. Selecting
 * the prompt gives a null item, so callers read a null selected item as "nothing chosen".
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    /**
     * Number of rows added in front of the wrapped adapter's items.
     */
    private static final int EXTRA = 1;

    private final SpinnerAdapter mAdapter;
    private final int mNothingSelectedLayout;
    private final LayoutInflater mLayoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
        mAdapter = spinnerAdapter;
        mNothingSelectedLayout = nothingSelectedLayout;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Row 0 is the prompt layout; every other row comes from the wrapped adapter, shifted by one.
     * Recycled views are not passed on, since one may be the prompt view, which the wrapped adapter
     * cannot reuse.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return mLayoutInflater.inflate(mNothingSelectedLayout, parent, false);
        }
        return mAdapter.getView(position - EXTRA, null, parent);
    }

    /**
     * The prompt is not offered in the drop-down, so its row there is an empty view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return new View(mLayoutInflater.getContext());
        }
        return mAdapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        int count = mAdapter.getCount();
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mAdapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position >= EXTRA ? mAdapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The prompt row cannot be picked from the drop-down.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
