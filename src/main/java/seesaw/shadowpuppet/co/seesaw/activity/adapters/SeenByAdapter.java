/*
 * Shows each conversation member as a display name beside a rounded profile picture, in rows the
 * user cannot select. getView reuses rows through a ViewHolder kept in the view's tag. On a
 * recycled row it clears the old picture before loading the new one.
 */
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
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationMember;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class SeenByAdapter extends ArrayAdapter<ConversationMember> {
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mImageOptions;

    public SeenByAdapter(Context context, List<ConversationMember> members) {
        super(context, 0, members);
        mLayoutInflater = LayoutInflater.from(context);
        mImageOptions = ImageUtils.loadRoundedBitmapForProfileOptions();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list neither highlights nor delivers clicks
        // for any member.
        return false;
    }

    static class ViewHolder {
        TextView headlineView;
        ImageView imageView;

        /**
         * Cancels the pending load and blanks the image, so the previous member's picture does not
         * show while the new one loads.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.seen_by_row_layout, null);
            viewHolder = new ViewHolder();

            viewHolder.headlineView = (TextView) convertView.findViewById(R.id.username);
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.profile_pic_image_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // Only recycled rows need clearing; a freshly inflated row has no image or load yet.
            viewHolder.prepareForReuse();
        }

        ConversationMember member = getItem(position);

        viewHolder.headlineView.setText(member.displayName);

        ImageLoader.getInstance().displayImage(
                member.profilePhotoUrl,
                viewHolder.imageView, mImageOptions);

        return convertView;
    }
}
