/*
 * Renders each tag as a row inside the sectioned list run by SectionDataListAdapter, which passes
 * in the tag and any recycled row. A fresh row is inflated and its child views are cached in a
 * ViewHolder kept as the view's tag; a recycled row reuses that holder before the name, item count
 * and icon are filled in.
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

public class ManageTagsAdapter extends SectionDataListAdapter<Tag> {

  private LayoutInflater mLayoutInflater;
  private Context mContext;

  public ManageTagsAdapter(Context context, List<SectionListRowData<Tag>> objects) {
    super(context, objects);
    mLayoutInflater = LayoutInflater.from(context);
    mContext = context;
  }

  @Override
  protected View getObjectView(LayoutInflater inflater, Tag tag, View convertView) {
    View rowView = convertView;
    ViewHolder viewHolder;
    if (rowView == null) {
      rowView = mLayoutInflater.inflate(R.layout.manage_tag_row_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.nameLabel = (TextView) rowView.findViewById(R.id.name_label);
      viewHolder.countLabel = (TextView) rowView.findViewById(R.id.count_label);
      viewHolder.imageView = (ImageView) rowView.findViewById(R.id.tag_image_view);

      // Keeping the holder on the row means later calls that get this view back skip the
      // findViewById lookups.
      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }
    viewHolder.prepareForReuse();

    viewHolder.nameLabel.setText(tag.tagName);
    // The count is passed with a singular and a plural pattern, so StringUtils decides the
    // wording.
    viewHolder.countLabel.setText(StringUtils.getString(tag.count, "%d item", "%d items"));

    // A URL that is not empty or blank is loaded remotely; otherwise the tag's own drawable is
    // shown, so a whitespace-only URL falls back to the local icon.
    if (StringUtils.isNotEmptyOrBlank(tag.tagIconUrl)) {
      ImageUtils.loadImageFromUrl(viewHolder.imageView, tag.tagIconUrl);
    } else {
      viewHolder.imageView.setImageDrawable(tag.getIcon());
    }

    return rowView;
  }

  static class ViewHolder {
    TextView nameLabel;
    TextView countLabel;
    ImageView imageView;

    public void prepareForReuse() {
    }
  }

}
