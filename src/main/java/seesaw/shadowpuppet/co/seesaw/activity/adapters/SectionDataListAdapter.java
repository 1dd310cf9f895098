/*
 * Base class for sectioned, pinnable lists whose rows are wrappers typed ITEM, SECTION, LOADING or
 * ERROR. getView switches on the row type: it draws section headers, loading rows and error rows
 * here, and it passes ITEM rows to the subclass's getObjectView. Each type's ordinal serves as the
 * view type, so the list passes a recycled view back only to the builder of the same kind.
 * Automatic change notification is turned off, so code that edits rows must call
 * notifyDataSetChanged, as removeLastRowIfTypeMatch does.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Shared.RowFactory;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;

public abstract class SectionDataListAdapter<T> extends ArrayAdapter<SectionListRowData<T>> implements
        PinnedSectionListView.PinnedSectionListAdapter {
    protected final LayoutInflater mLayoutInflater;

    public SectionDataListAdapter(Context context) {
        // The layout resource 0 is never used because getView builds every row itself; the list
        // starts with no rows.
        super(context, 0, Lists.<SectionListRowData<T>> newArrayList());
        mLayoutInflater = LayoutInflater.from(context);
        // Turns off ArrayAdapter's automatic notify after add or remove, so a batch of edits
        // refreshes the list once, when notifyDataSetChanged is called.
        setNotifyOnChange(false);
    }

    public SectionDataListAdapter(Context context, List<SectionListRowData<T>> list) {
        super(context, 0, list);
        mLayoutInflater = LayoutInflater.from(context);
        setNotifyOnChange(false);
    }

    /**
     * Subclasses build the view for an ITEM row and should reuse convertView when it is non-null;
     * the view-type split means the view they receive came from an ITEM row.
     */
    protected abstract View getObjectView(LayoutInflater inflater, T t, View convertView);

    /**
     * Error rows reuse the recycled view and only overwrite its title and message texts.
     */
    private View getErrorView(View convertView, String titleError, String messageError) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.shared_error_message_row_layout, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title_label);
        title.setText(titleError);
        TextView description = (TextView) convertView.findViewById(R.id.description_label);
        description.setText(messageError);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type's ordinal is the view type, so it must stay below the count of 4 reported
        // above; the four types handled in getView fill that range.
        return getItem(position).type.ordinal();
    }

    /**
     * Header rows reuse the recycled view as is and only replace its title text.
     */
    protected View getSectionView(View convertView, String title) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.section_text_view);
        textView.setText(title);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionListRowData<T> rowData = getItem(position);
        switch (rowData.type) {
            case ITEM:
                return getObjectView(mLayoutInflater, rowData.item, convertView);
            case SECTION:
                return getSectionView(convertView, rowData.text);
            case LOADING:
                return RowFactory.getLoadingView(mLayoutInflater, convertView);
            case ERROR:
                return getErrorView(convertView, rowData.text, rowData.description);
        }
        return null;
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        return SectionListRowData.Type.SECTION.ordinal() == position;
    }

    /**
     * Removes the last row of the list view if it matches the passed in <Type> argument.
     */
    public void removeLastRowIfTypeMatch(SectionListRowData.Type type) {
        int count = getCount();
        if (count == 0) {
            return;
        }

        // For example, with five rows whose last is LOADING, a call with LOADING removes the row
        // at index 4 and leaves four; a different type, or an empty list, leaves the rows
        // untouched.
        SectionListRowData<T> previousRowData = getItem(count - 1);
        if (previousRowData.type == type) {
            remove(previousRowData);
            // Needed here because automatic notification was turned off in the constructor.
            notifyDataSetChanged();
        }
    }
}
