/*
 * Backs a list of archived classes in which section header rows and class rows are mixed in one
 * ArrayAdapter of ListRowData. getView picks the row layout from each entry's type.
 * getItemViewType makes the list recycle a header view only into a header and a class view only
 * into a class row. Each class row stores its ListRowData as the tag of both buttons, so whatever
 * handles their clicks can tell which class was pressed. remove(ClassInfo) deletes that class's
 * row.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ListRowData;
import seesaw.shadowpuppet.co.seesaw.model.ClassInfo;

/**
 * Adapter Class for archived classes list
 */
public class ArchivedClassesAdapter extends ArrayAdapter<ListRowData<ClassInfo>> {
    static class ViewHolder {
        TextView nameTextView;
        TextView descriptionTextView;
        Button restoreButton;
        Button deleteButton;

        public void prepareForReuse() { }
    }

    private LayoutInflater mLayoutInflater;

    public ArchivedClassesAdapter(Context context, List<ListRowData<ClassInfo>> classCards) {
        // Resource 0 is passed because getView inflates its own layouts instead of using
        // ArrayAdapter's default text view.
        super(context, 0, classCards);
        mLayoutInflater = LayoutInflater.from(context);
    }

    private View getClassView(View convertView, ClassInfo classInfo, ListRowData<ClassInfo> data) {
        View view = convertView;
        ViewHolder viewHolder;
        // A new view gets its holder stored as its tag. A recycled view already carries one,
        // because view types keep section views out of this path.
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.archived_class_row_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = (TextView)view.findViewById(R.id.name_label);
            viewHolder.descriptionTextView = (TextView)view.findViewById(R.id.description_label);
            viewHolder.restoreButton = (Button)view.findViewById(R.id.restore_button);
            viewHolder.deleteButton = (Button)view.findViewById(R.id.delete_button);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        viewHolder.nameTextView.setText(classInfo.name);
        viewHolder.descriptionTextView.setText(classInfo.description);
        // Both buttons carry the row data, so a click handler can read which class the row shows.
        viewHolder.restoreButton.setTag(data);
        viewHolder.deleteButton.setTag(data);
        return view;
    }

    private View getSectionView(View convertView, String sectionName) {
        View view = convertView;

        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }
        TextView textView = (TextView)view.findViewById(R.id.section_text_view);
        textView.setText(sectionName);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this value to be below getViewTypeCount, so ListRowData.Type may only
        // have ordinals 0 and 1.
        ListRowData.Type type = getItem(position).type;
        return type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRowData listRowData = getItem(position);
        View view = null;
        switch (listRowData.type) {
            case ITEM:
                view = getClassView(convertView, (ClassInfo)listRowData.item, listRowData);
                break;
            case SECTION:
                view = getSectionView(convertView, listRowData.sectionName);
                break;
        }
        return view;
    }

    /**
     * Remove a ClassInfo from the adapter.
     *
     * @param classInfo ClassInfo to remove
     */
    public void remove(ClassInfo classInfo) {
        // Only the first ITEM row whose class equals the argument is removed, and the loop stops
        // at once because removal shifts later indices. Section rows stay even if their section
        // becomes empty. A class that is not found leaves the adapter unchanged.
        for (int i = 0; i < getCount(); i++) {
            ListRowData listRowData = getItem(i);
            if (listRowData.type == ListRowData.Type.ITEM) {
                if (classInfo.equals(listRowData.item)) {
                    remove(listRowData);
                    break;
                }
            }
        }
    }
}
