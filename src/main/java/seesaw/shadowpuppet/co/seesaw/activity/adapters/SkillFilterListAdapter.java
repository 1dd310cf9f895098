/*
 * Backs an expandable list of skill filters: groups and their children come from a
 * SkillFilterListManager, and taps are reported through SkillFilterListCallback. The adapter keeps
 * at most one child selected, stored as a Point of group and child position plus the view it was
 * drawn in. Tapping a child applies that filter, restyles the previous selection as unselected and
 * marks the tapped view. The remove button clears the filter and the selection. Views are inflated
 * anew on every call, so a redrawn child gets its styling from the stored position.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillFilterListManager;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsFilterResponse;

public class SkillFilterListAdapter extends BaseExpandableListAdapter {

    private SkillFilterListManager mSkillFilterListManager;
    private LayoutInflater mLayoutInflater;
    private SkillFilterListCallback mFilterCallback;
    /**
     * The selected child as x = group position, y = child position; null when nothing is selected.
     */
    private Point mSelectedIndexPath;
    /**
     * The view last styled as selected, so the next tap or removal can restyle it back.
     */
    private View mSelectedView;
    private Context mContext;

    /**
     * Implemented by the host to act on filter taps and removals, and to supply the total skill
     * count shown in the last group's subtitle.
     */
    public interface SkillFilterListCallback {
        void applySkillFilter(String name, String filterValue);

        void removeSkillFilter();

        int getTotalSkillsCount();

    }

    public SkillFilterListAdapter(Context context, SkillFilterListCallback listener,
            SkillFilterListManager manager) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mSkillFilterListManager = manager;
        mFilterCallback = listener;
    }

    /**
     * Restyles the view as unselected when it is non-null and always clears both selection fields.
     */
    private void deselectView(View view) {
        updateViewSelectedState(false, view, null);
    }

    /**
     * Selected rows get the highlight background, white text and a visible remove button;
     * unselected rows get the default colours and no remove button.
     */
    private void setChildSelectedStyling(View child, boolean isSelected) {
        TextView tv = (TextView) child.findViewById(R.id.filter_name);
        ImageButton imageButton = (ImageButton) child.findViewById(R.id.remove_filter_button);
        if (isSelected) {
            child.setBackgroundResource(R.color.cell_selected_color);
            tv.setTextColor(Color.WHITE);
            imageButton.setVisibility(View.VISIBLE);
        } else {
            child.setBackgroundResource(R.color.view_background_color);
            tv.setTextColor(child.getContext().getResources().getColor(R.color.default_text_color));
            imageButton.setVisibility(View.GONE);
        }
    }

    private void updateViewSelectedState(boolean isSelected, View view, Point indexPath) {
        if (view != null) {
            setChildSelectedStyling(view, isSelected);
        }

        if (isSelected) {
            // A selection with a null view stores no position, so the two fields never disagree.
            mSelectedIndexPath = (view == null) ? null : indexPath;
            mSelectedView = view;
        } else {
            mSelectedIndexPath = null;
            mSelectedView = null;
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mSkillFilterListManager.getSkillFilter(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mSkillFilterListManager.getSkillFilterId(groupPosition, childPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // No optimisation of child view is done for this adapter.
        View view = mLayoutInflater.inflate(R.layout.skill_filter_list_child, null);

        final SkillsFilterResponse.SkillFilter skillFilter = mSkillFilterListManager.getSkillFilter(
                groupPosition, childPosition);
        TextView nameTextView = (TextView) view.findViewById(R.id.filter_name);
        nameTextView.setText(skillFilter.name);

        // With no stored selection the inflated layout's default styling is kept. Otherwise each
        // child's position is compared, so group 1, child 2 matches a stored Point(1, 2) and is
        // highlighted.
        if (mSelectedIndexPath != null) {
            boolean isSelected = (new Point(groupPosition, childPosition))
                    .equals(mSelectedIndexPath);
            setChildSelectedStyling(view, isSelected);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFilterCallback.applySkillFilter(skillFilter.name, skillFilter.filterVal);
                // The old view is deselected before the new one is marked, because deselectView
                // clears both fields and would otherwise wipe the new selection.
                deselectView(mSelectedView);
                updateViewSelectedState(true, v, new Point(groupPosition, childPosition));
            }
        });

        ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_filter_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the filter through the host, then removes the highlight and the stored
                // position.
                mFilterCallback.removeSkillFilter();
                deselectView(mSelectedView);
            }
        });

        return view;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups and children are counted by the manager, so these counts follow its current data.
        return mSkillFilterListManager.getNumFiltersForGroup(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSkillFilterListManager.getSkillFilterList(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mSkillFilterListManager.getSkillFilterListCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mSkillFilterListManager.getSkillFilterListId(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // No optimisation of group view is done for this adapter.
        View view = mLayoutInflater.inflate(R.layout.skill_filter_list_group, null);
        String listName = mSkillFilterListManager.getSkillFilterListName(groupPosition);
        TextView nameTextView = (TextView) view.findViewById(R.id.group_name);
        nameTextView.setText(listName);

        // Only the final group (with three groups, group 2) shows the subtitle, filled with the
        // host's total skill count and the manager's count for that group; every other group hides
        // it.
        boolean isLastGroup = (groupPosition == mSkillFilterListManager.getSkillFilterListCount() - 1);
        TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_name);
        if (isLastGroup) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(mContext.getString(R.string.skills_filter_skills_subtitle,
                    mFilterCallback.getTotalSkillsCount(),
                    mSkillFilterListManager.getSkillFilterListCount(groupPosition)));
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Reports ids as unstable, so the list cannot rely on them to match rows across data
        // changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so any skill filter row can be tapped.
        return true;
    }

}
