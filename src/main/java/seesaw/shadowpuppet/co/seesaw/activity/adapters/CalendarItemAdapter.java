package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public abstract class CalendarItemAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater mInflater;
    final DisplayImageOptions mProfilePicOptions;


    CalendarItemAdapter(Context context, List<T> data) {
        super(context, 0, data);
        mInflater = LayoutInflater.from(context);
        mProfilePicOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendar_item_layout, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.pic_image_view);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.text_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.prepareForReuse();
        configureUI(holder, position);
        return convertView;
    }

    abstract void configureUI(ViewHolder holder, int position);

    public static class CalendarFeedItemsItemAdapter extends CalendarItemAdapter {
        public CalendarFeedItemsItemAdapter(Context context, List<Item> data) {
            super(context, data);
        }

        @Override
        void configureUI(ViewHolder holder, int position) {
            Item item = (Item) getItem(position);
            String itemImageUrlToUse = item.getMainImageUrlWithSize(Item.ItemImageSize.CalendarPreview);
            ImageLoader.getInstance().displayImage(itemImageUrlToUse, holder.imageView, mProfilePicOptions);
            holder.nameTextView.setText(item.getNamesDescription());
        }
    }

    public static class CalendarPromptsItemAdapter extends CalendarItemAdapter<Prompt> {
        public CalendarPromptsItemAdapter(Context context, List<Prompt> data) {
            super(context, data);
        }

        @Override
        void configureUI(ViewHolder holder, int position) {
            Prompt prompt = getItem(position);
            String itemImageUrlToUse = prompt.getPreviewItem().getMainImageUrlWithSize(Item.ItemImageSize.CalendarPreview);
            ImageLoader.getInstance().displayImage(itemImageUrlToUse, holder.imageView, mProfilePicOptions);
            holder.nameTextView.setText(prompt.name);
        }
    }

    private static class ViewHolder {
        ImageView imageView;
        TextView nameTextView;

        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
