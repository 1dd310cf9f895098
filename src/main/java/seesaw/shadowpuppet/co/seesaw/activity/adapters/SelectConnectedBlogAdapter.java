/*
 * Lists blogs grouped under pinned section headers. Each row wrapper is typed SECTION or BLOG, and
 * getView draws either a header from its title or a blog row with name and description. The type's
 * ordinal is the view type, so the list recycles a view only into a row of the same kind. The
 * header type is the one reported as pinned.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SelectConnectedBlogAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class SelectConnectedBlogAdapter extends ArrayAdapter<SelectConnectedBlogAdapterRowData>
        implements PinnedSectionListView.PinnedSectionListAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public SelectConnectedBlogAdapter(Context context, List<SelectConnectedBlogAdapterRowData> data) {
        super(context, 0, data);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Reuses the recycled header view and only swaps its title.
     */
    private View getSectionView(View convertView, String title) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.section_text_view);
        textView.setText(title);

        return convertView;
    }

    static class ViewHolder {
        TextView nameLabel;
        TextView descriptionLabel;

        /**
         * Empty: the holder has no pending work to cancel before it is rebound.
         */
        public void prepareForReuse() {
        }
    }

    private View getBlogView(View convertView, Blog blog) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.select_connected_blog_row_layout, null);
            // The selector background is set once, when the row is inflated; recycled rows keep
            // it.
            Drawable selectedBackgroundDrawable = convertView.getResources().getDrawable(
                    R.drawable.list_selector);
            convertView.setBackground(selectedBackgroundDrawable);
            holder = new ViewHolder();
            holder.nameLabel = (TextView) convertView.findViewById(R.id.name_label);
            holder.descriptionLabel = (TextView) convertView.findViewById(R.id.description_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.prepareForReuse();

        holder.nameLabel.setText(blog.name);
        holder.descriptionLabel.setText(blog.description);
        // A blog with an empty description hides the label (GONE) so the row has no blank line.
        // The visibility is set in both branches because the recycled view may have been hidden
        // for an earlier blog.
        if (StringUtils.isEmpty(blog.description)) {
            holder.descriptionLabel.setVisibility(View.GONE);
        } else {
            holder.descriptionLabel.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectConnectedBlogAdapterRowData rowData = getItem(position);
        switch (rowData.type) {
            case SECTION:
                return getSectionView(convertView, rowData.title);
            case BLOG:
                return getBlogView(convertView, rowData.blog);
        }
        return null;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Receives a view type, not a position, and pins only rows whose type is SECTION.
        return SelectConnectedBlogAdapterRowData.Type.SECTION.ordinal() == viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the type ordinal as the view type keeps header views and blog views from being
        // recycled into each other.
        return getItem(position).type.ordinal();
    }
}
