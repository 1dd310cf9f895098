/*
 * Renders a ListView of mixed rows (a banner, an item thumbnail and private notes) from row data
 * whose type enum picks the layout for each position. getItemViewType returns that enum's ordinal,
 * so a recycled convertView is only handed back to a row of the same kind, and getView sends each
 * row to one builder per kind. Private note rows keep their child views in a holder stored as the
 * view's tag; on reuse the holder resets the audio player before the row is filled with text or
 * audio, the author's name and picture, and a formatted timestamp. Images load through the shared
 * ImageLoader with memory and disk caching.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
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
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PrivateNoteListRowData;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

public class PrivateNoteListAdapter extends ArrayAdapter<PrivateNoteListRowData> {

    private LayoutInflater layoutInflater;
    /**
     * Looks up a private note row's child views once, when the row is inflated, and is kept as
     * that row's tag so later binds skip findViewById.
     */
    static class PrivateNoteViewHolder {
        ImageView profilePictureView;
        TextView usernameTextView;
        TextView commentTextView;
        TextView timestampTextView;
        AudioPlayerView audioPlayerView;

        /**
         * Runs before a recycled row is rebound, so the previous note's audio state does not carry
         * into the new one.
         */
        public void prepareForReuse() {
            audioPlayerView.prepareForReuse();
        }
    }

    public PrivateNoteListAdapter(Context context, List<PrivateNoteListRowData> rowData) {
        super(context, 0, rowData);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * The banner binds no data, so a recycled banner view is returned unchanged.
     */
    private View getBannerView(View convertView) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.private_note_list_banner_row_layout, null);
        }
        return convertView;
    }

    /**
     * The thumbnail is requested again on every bind, recycled or not, so a reused row gets the
     * new item's image.
     */
    private View getItemView(View convertView, Item item) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_preview_row_layout, null);
        }

        ImageView itemImageView = (ImageView) convertView.findViewById(R.id.item_preview_image_view);
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        DisplayImageOptions imageOptions = imageOptionsBuilder.build();
        ImageLoader.getInstance().displayImage(item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail),
                itemImageView, imageOptions);

        return convertView;
    }

    private View getPrivateNoteView(View convertView, PrivateNote privateNote) {
        PrivateNoteViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.private_note_row_layout, null);
            // Set only at inflation; recycled rows keep the selector background they already have.
            convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

            viewHolder = new PrivateNoteViewHolder();
            viewHolder.profilePictureView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
            viewHolder.usernameTextView = (TextView) convertView.findViewById(R.id.username_text_view);
            viewHolder.commentTextView = (TextView) convertView.findViewById(R.id.comment_text_view);
            viewHolder.timestampTextView = (TextView) convertView.findViewById(R.id.timestamp_text_view);
            viewHolder.audioPlayerView = (AudioPlayerView) convertView.findViewById(R.id.audio_player);
            convertView.setTag(viewHolder);
        } else {
            // The tag is always a PrivateNoteViewHolder here, because the view types keep banner
            // and item views out of this path.
            viewHolder = (PrivateNoteViewHolder) convertView.getTag();
            viewHolder.prepareForReuse();
        }

        setupProfilePictureView(privateNote, viewHolder);

        // Text and Audio each set the visibility of both the comment text and the player, so a
        // reused row that showed the other kind is switched over.
        switch (privateNote.getType()) {
            case Text:
                viewHolder.commentTextView.setText(privateNote.text);
                viewHolder.commentTextView.setVisibility(View.VISIBLE);
                viewHolder.audioPlayerView.setVisibility(View.GONE);

                break;
            case Audio:
                viewHolder.audioPlayerView.setup(privateNote.audioDuration, privateNote.audioUrl, privateNote.privateNoteId);
                viewHolder.commentTextView.setVisibility(View.GONE);
                viewHolder.audioPlayerView.setVisibility(View.VISIBLE);
                // The tinted background is applied only to audio rows; text rows hide the player.
                viewHolder.audioPlayerView.setBackgroundColor(Color.parseColor("#D0707c89"));
                break;
        }

        viewHolder.usernameTextView.setText(privateNote.person.getDisplayName());

        viewHolder.timestampTextView.setText(Utils.getPrettyTime(privateNote.createDate, getContext()));

        return convertView;
    }

    /**
     * Image options are rebuilt on each bind, with caching in memory and on disk.
     */
    private void setupProfilePictureView(PrivateNote privateNote, PrivateNoteViewHolder viewHolder) {
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        DisplayImageOptions imageOptions = imageOptionsBuilder.build();
        // Cancels any load still pending for this ImageView, so a recycled row's previous picture
        // cannot land after the current one.
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.profilePictureView);
        ImageLoader.getInstance().displayImage(privateNote.person.profilePhotoUrl,
                viewHolder.profilePictureView, imageOptions);
    }

    /**
     * Fixed at 3, so every ordinal returned by getItemViewType must lie in 0..2.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * The row type's ordinal is the view type, so adding or reordering enum constants changes the
     * recycling pools.
     */
    @Override
    public int getItemViewType(int position) {
        PrivateNoteListRowData rowData = getItem(position);
        return rowData.type.ordinal();
    }

    /**
     * Dispatches on the row's type; the final null is reached only for a type none of the three
     * cases handles.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrivateNoteListRowData rowData = getItem(position);

        switch (rowData.type) {
            case BANNER:
                return getBannerView(convertView);
            case PRIVATE_NOTE:
                return getPrivateNoteView(convertView, rowData.privateNote);
            case ITEM:
                return getItemView(convertView, rowData.item);
        }

        return null;
    }
}
