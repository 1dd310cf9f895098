/*
 * Draws the ITEM rows of a sectioned tag list, showing each tag's name, an optional item count and
 * an icon. SectionDataListAdapter still draws the section, loading and error rows. The hideCounts
 * flag given at construction decides, for the adapter's whole life, whether counts are shown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class SelectTagAdapter extends SectionDataListAdapter<Tag> {

    static class ViewHolder {
        TextView nameLabel;
        TextView countLabel;
        ImageView imageView;

        public void prepareForReuse() {
        }
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private boolean mShouldHideCounts;

    public SelectTagAdapter(Context context, List<SectionListRowData<Tag>> data,
            boolean hideCounts) {
        super(context, data);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mShouldHideCounts = hideCounts;
    }

    /**
     * Reuses recycled ITEM views through a ViewHolder kept in the tag; the base class passes back
     * only views of the same row type.
     */
    private View getTagView(View convertView, Tag tag) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.manage_tag_row_layout, null);
            holder = new ViewHolder();

            holder.nameLabel = (TextView) convertView.findViewById(R.id.name_label);
            holder.countLabel = (TextView) convertView.findViewById(R.id.count_label);
            holder.imageView = (ImageView) convertView.findViewById(R.id.tag_image_view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.prepareForReuse();

        holder.nameLabel.setText(tag.tagName);
        // When counts are hidden the label is removed from the layout; otherwise it shows the
        // tag's count.
        if (mShouldHideCounts) {
            holder.countLabel.setVisibility(View.GONE);
        } else {
            // Passes a singular and a plural pattern along with the count for StringUtils to
            // format.
            String countString = StringUtils.getString(tag.count, "%d item", "%d items");
            holder.countLabel.setText(countString);
        }

        // A tag with an icon URL has its icon loaded from that URL; otherwise the tag's own
        // drawable is shown at once.
        if (StringUtils.isNotEmpty(tag.tagIconUrl)) {
            ImageUtils.loadImageFromUrl(holder.imageView, tag.tagIconUrl);
        } else {
            holder.imageView.setImageDrawable(tag.getIcon());
        }

        return convertView;
    }

    @Override
    protected View getObjectView(LayoutInflater inflater, Tag tag, View convertView) {
        return getTagView(convertView, tag);
    }

}
