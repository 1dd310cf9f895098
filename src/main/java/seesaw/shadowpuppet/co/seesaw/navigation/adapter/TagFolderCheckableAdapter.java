/*
 * Binds checkable tag rows that each show a tag icon or a plain color swatch beside the checkbox.
 * The parent adapter binds the shared checkbox row first. This adapter then takes the tag from
 * mFullList at that position: an icon URL is loaded into the row's image view, and without one the
 * tag's color is painted as the view background. Recycling clears both the background and the
 * drawable, so a reused row does not keep the previous tag's swatch or image.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagFolderCheckableObject;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class TagFolderCheckableAdapter extends CheckableListAdapter<TagFolderCheckableAdapter.TagFolderRowViewHolder, CheckableListAdapter.DialogCallback<TagFolderCheckableObject>, TagFolderCheckableObject> {

    public TagFolderCheckableAdapter(DialogCallback<TagFolderCheckableObject> callback, List<TagFolderCheckableObject> items) {
        super(callback, items);
    }

    @Override
    public void onViewRecycled(TagFolderRowViewHolder holder) {
        holder.clearBackground();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(TagFolderRowViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TagFolderCheckableObject rowObject = mFullList.get(position);
        Tag tag = rowObject.getTag();
        String url = tag.tagIconUrl;
        // A null icon URL picks the color path, and any other URL goes to the image loader
        // instead.
        if (url == null) {
            holder.setBackground(tag.getColor());
        } else {
            holder.setImage(url);
        }
    }

    @Override
    public TagFolderRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkbox_row_with_image, parent, false);
        return new TagFolderRowViewHolder(view);
    }

    public class TagFolderRowViewHolder extends CheckableListAdapter.CheckableRowViewHolder {
        private ImageView mImageView;

        private void clearBackground() {
            mImageView.setBackground(null);
            mImageView.setImageDrawable(null);
        }

        private void setBackground(int color) {
            mImageView.setBackgroundColor(color);
        }

        private void setImage(String url) {
            ImageUtils.loadImageFromUri(getContext(), url, mImageView);
        }

        private TagFolderRowViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.row_image);
        }
    }
}
