/*
 * Card view that previews an attached item. loadFromItem fills the title, the audio duration
 * badge, the thumbnail image, the caption, the page counter and the video play icon from an Item,
 * and routes taps on the card and on its remove button to a ThumbnailCallback. A progress spinner
 * is shown before the image load starts, and the image loader's listener hides it whether the load
 * succeeds or fails. resetView clears the image, caption, title and remove-button handler. The two
 * protected setters toggle the remove button and the attachment icon as a pair.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class AttachmentThumbnailView extends ConstraintLayout {
    private TextView mPageCounter;
    private TextView mCaption;
    private TextView mTitle;
    private ImageView mItemThumbnailImageButton;
    private ImageButton mRemoveButton;
    private final View mProgressView; // Progress view displayed while the image is loading
    private ImageView mAttachmentImageView;
    private AudioPreviewButton mAudioPreviewButton;
    private ImageView mVideoPlayButton;

    /**
     * Both calls hand back this view, together with the item or the item's id.
     */
    public interface ThumbnailCallback {
        void didTapRemoveThumbnail(String itemId, AttachmentThumbnailView attachmentThumbnailView);
        void didTapThumbnail(Item item, AttachmentThumbnailView attachmentThumbnailView);
    }

    public AttachmentThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewGroup.inflate(context, R.layout.item_thumbnail, this);
        mTitle = findViewById(R.id.item_thumbnail_title);
        mRemoveButton = findViewById(R.id.item_thumbnail_remove_button);
        mAttachmentImageView = findViewById(R.id.attachment_image_view);
        mItemThumbnailImageButton = findViewById(R.id.item_thumbnail_image);
        mPageCounter = findViewById(R.id.page_counter);
        // When this boolean feature flag is on, the page counter is restyled as a centred white
        // oval with black text and a fixed height taken from a dimension resource.
        if(FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("post-consumption-click-map")) {
            mPageCounter.setBackground(ContextCompat.getDrawable(context, R.drawable.white_oval_button_background));
            mPageCounter.setTextColor(ContextCompat.getColor(context, R.color.black_color));
            mPageCounter.setHeight((int)getResources().getDimension(R.dimen.attachment_thumbnail_paging_indicator_height));
            mPageCounter.setGravity(Gravity.CENTER);
        }
        mCaption = findViewById(R.id.item_thumbnail_caption);
        mProgressView = findViewById(R.id.item_thumbnail_progress);
        mAudioPreviewButton = findViewById(R.id.audio_preview_button);
        mVideoPlayButton = findViewById(R.id.video_play_image_view);
        setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_corners_bg_drawable_gray));
    }

    private void setCaption(final String caption) {
        // Only null hides the caption. An empty string, as passed by resetView, keeps the caption
        // visible with no text.
        if (caption == null) {
            mCaption.setVisibility(View.GONE);
        } else {
            mCaption.setVisibility(View.VISIBLE);
            mCaption.setText(caption);
        }
    }

    private void setupPageCounter(final Item item) {
        // Items with zero or one page hide the counter. With 5 pages it reads "1/5", always
        // counting from the first page.
        if(item.numCollectionPages < 2) {
            mPageCounter.setVisibility(View.GONE);
        } else {
            final String caption = "1/" + item.numCollectionPages;
            mPageCounter.setText(caption);
            mPageCounter.setVisibility(View.VISIBLE);
        } 
    }

    private void setupVideoPlayButton(final Item item) {
        // The icon is hidden unless a Collection or Video item has a video URL.
        int videoButtonVisibility = View.GONE;
        switch(item.getItemType()) {
            case Collection:
                // Only the first collection page decides here, so collectionPages must hold at
                // least one object.
                if(item.collectionPages.objects.get(0).videoUrl != null) {
                    videoButtonVisibility = View.VISIBLE;
                }
              
                break;

            case Video:
                if (item.videoFileUrl != null) {
                    videoButtonVisibility = View.VISIBLE;
                }
                break;
                
            default:
                break;
        }

        mVideoPlayButton.setVisibility(videoButtonVisibility);
    }
    
    public void loadFromItem(final Item item, final ThumbnailCallback thumbnailCallback) {
        final Context context = getContext();
        mProgressView.setVisibility(VISIBLE);
        // The title is built by inserting the item type's enum name into a string resource.
        setTitle(getContext().getString(R.string.thumbnail_attached, item.getItemType().name()));
        if(item.hasAudio()) { 
            mAudioPreviewButton.setVisibility(VISIBLE); 
            mAudioPreviewButton.setDuration(item.audioFileDuration);
        } else { 
            mAudioPreviewButton.setVisibility(GONE); 
        }

        ImageUtils.loadImageFromUriWithCallback(context, item.rearImageUrl, mItemThumbnailImageButton, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                mProgressView.setVisibility(View.GONE);
                // Returning false leaves Glide's normal handling in place, so the loaded image or
                // error drawable still goes into the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                mProgressView.setVisibility(View.GONE);
                return false;
            }
        });
        // Both listeners capture this item and callback. A later loadFromItem replaces them.
        mRemoveButton.setOnClickListener(v -> thumbnailCallback.didTapRemoveThumbnail(item.id(), AttachmentThumbnailView.this));
        this.setOnClickListener(v -> thumbnailCallback.didTapThumbnail(item, AttachmentThumbnailView.this));
        setCaption(item.text);
        setupPageCounter(item);
        setupVideoPlayButton(item);
    }

    public void resetView() {
        mProgressView.setVisibility(View.GONE);
        mItemThumbnailImageButton.setImageDrawable(null);
        setCaption("");
        mTitle.setText("");
        mRemoveButton.setOnClickListener(null);
    }

    /**
     * Showing the remove button also hides the attachment icon, and setAttachmentImageViewHidden
     * does the reverse, so these setters never show both at once. Hiding uses INVISIBLE, which
     * keeps the layout space.
     */
    protected void setRemoveButtonHidden(final boolean hide) {
        if (hide) {
            mRemoveButton.setVisibility(View.INVISIBLE);
        } else {
            mRemoveButton.setVisibility(View.VISIBLE);
            mAttachmentImageView.setVisibility(View.INVISIBLE);
        }
    }

    protected void setTitle(final String title) {
        mTitle.setText(title);
    }

    protected void setAttachmentImageViewHidden(final boolean hide) {
        if(hide) {
            mAttachmentImageView.setVisibility(View.INVISIBLE);
        } else {
            mAttachmentImageView.setVisibility(View.VISIBLE);
            mRemoveButton.setVisibility(View.INVISIBLE);
        }
    }
}
