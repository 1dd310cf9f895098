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
import seesaw.shadowpuppet.co.seesaw.views.CheckableLayout;

public class AssignTagAdapter extends SectionDataListAdapter<Tag> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private boolean mShouldHideCounts;

    public AssignTagAdapter(Context context, List<SectionListRowData<Tag>> data ) {
        this(context, data, false);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public AssignTagAdapter(Context context, List<SectionListRowData<Tag>> data, boolean shouldHideCounts ) {
        super(context, data);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mShouldHideCounts = shouldHideCounts;

    }

    @Override
    protected View getObjectView(LayoutInflater inflater, Tag tag, View convertView) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tag_folder_row_layout, null);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.folder_name);
            holder.countTextView = (TextView) convertView.findViewById(R.id.folder_count);
            holder.imageView = (ImageView) convertView.findViewById(R.id.folder_image_view);
            holder.checkboxView = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameTextView.setText(tag.tagName);
        if (mShouldHideCounts) {
            holder.countTextView.setVisibility(View.GONE);
        } else {
            holder.countTextView.setText(StringUtils.getString(tag.count, "%d item", "%d items"));
        }
        if (StringUtils.isNotEmpty(tag.tagIconUrl)) {
            ImageUtils.loadImageFromUrl(holder.imageView, tag.tagIconUrl);
        } else {
            holder.imageView.setImageDrawable(tag.getIcon());
        }

        final CheckableLayout checkableLayout = (CheckableLayout) convertView;
        holder.updateCheckbox(checkableLayout.isChecked());

        checkableLayout.setCheckStateDidChangeListener(new CheckableLayout.CheckStateDidChangeListener() {
            @Override
            public void updateCheckState(boolean checked) {
                holder.updateCheckbox(checked);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView countTextView;
        ImageView imageView;
        ImageView checkboxView;

        public void updateCheckbox(boolean checked) {
            if (checked) {
                checkboxView.setImageResource(R.drawable.tagging_checked);
            } else {
                checkboxView.setImageResource(R.drawable.tagging_unchecked);
            }
        }

        public void prepareForReuse() {
        }
    }
}
