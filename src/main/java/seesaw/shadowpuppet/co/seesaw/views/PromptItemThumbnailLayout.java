/*
 * Shows one Item as a thumbnail tile, with overlays for a loading spinner, a load-failure message,
 * a video play icon, a page counter, a type label and a canvas contents metadata strip. setItem
 * stores the item and calls updateUI, which starts an async Glide bitmap load into a SimpleTarget
 * kept in mThumbnailTarget and then sets each overlay from the item. updateUI only turns the
 * failure text and type label on, never off. Callers reusing a tile should therefore call
 * prepareForReuse first: it clears the pending load and hides every overlay.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class PromptItemThumbnailLayout extends RelativeLayout {
    private Item mItem;
    private ImageView mThumbnailImageView;
    private ImageView mVideoPlayImageView;
    private TextView mMetadataLabelTextView;
    private TextView mThumbnailImageFailedTextView;
    private TextView mPageCounter;
    protected CircularProgressBar mProgressView;
    private CanvasContentsMetadataLayout mCanvasContentsMetadataLayout;
    /**
     * Pending Glide target for the current thumbnail load, kept so prepareForReuse can clear it;
     * null when no load was started or after clearing.
     */
    private SimpleTarget<Bitmap> mThumbnailTarget;

    public PromptItemThumbnailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.prompt_item_thumbnail_layout, this);
        mThumbnailImageView = (ImageView) findViewById(R.id.thumbnail_image_view);
        mVideoPlayImageView = (ImageView) findViewById(R.id.video_play_image_view);
        mMetadataLabelTextView = (TextView) findViewById(R.id.metadata_label_text_view);
        mThumbnailImageFailedTextView = (TextView) findViewById(R.id.image_load_failed_text_view);
        mPageCounter = findViewById(R.id.page_counter);
        // The flag is read once at construction, so a tile built earlier keeps its page counter
        // styling even if the flag changes later.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("post-consumption-click-map")) {
            // Style page counter for post consumption prompt grid canvas.
            mPageCounter.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.white_oval_button_background));
            mPageCounter.setTextColor(ContextCompat.getColor(context, R.color.black_color));
            mPageCounter.setHeight((int)
                    getResources().getDimension(R.dimen.paging_indicator_height));
            mPageCounter.setGravity(Gravity.CENTER);
        }
        mProgressView = (CircularProgressBar) findViewById(R.id.progress_view);
        mCanvasContentsMetadataLayout = (CanvasContentsMetadataLayout) findViewById(R.id.prompt_item_thumbnail_canvas_contents_metadata_layout);
    }

    private void setMetadataLabelHidden(boolean hidden) {
        mMetadataLabelTextView.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setProgressViewHidden(boolean hidden) {
        mProgressView.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setThumbnailImageFailedTextViewHidden(boolean hidden) {
        mThumbnailImageFailedTextView.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setupCanvasContentsMetadataLayout() {
        if (mItem == null) {
            mCanvasContentsMetadataLayout.setVisibility(GONE);
        } else {
            mCanvasContentsMetadataLayout.updateWithItem(mItem);
            mCanvasContentsMetadataLayout.setVisibility(VISIBLE);
        }
    }

    private void setupPageCounter() {
        // Shown only for two or more pages, and always reports the first page: with
        // numCollectionPages of 3 the text is "1/3".
        if (mItem == null || mItem.numCollectionPages < 2) {
            mPageCounter.setVisibility(GONE);
        } else {
            String pageCountText = "1/" + mItem.numCollectionPages;
            mPageCounter.setText(pageCountText);
            mPageCounter.setVisibility(VISIBLE);
        }
    }

    /**
     * Starts from GONE, so every item type other than Video and Collection, and a null item, hides
     * the play icon.
     */
    private void setupVideoPlayButton() {
        int visibility = GONE;
        if (mItem != null) {
            switch (mItem.getItemType()) {
                case Video:
                    if (mItem.videoFileUrl != null) {
                        visibility = VISIBLE;
                    }
                    break;
                case Collection:
                    // Collections are judged by their first page only, so collectionPages must
                    // hold at least one object here.
                    if (mItem.collectionPages.objects.get(0).videoUrl != null) {
                        visibility = VISIBLE;
                    }
                    break;
            }
        }
        mVideoPlayImageView.setVisibility(visibility);
    }

    /**
     * Only PDF, Link and Album set the label; for other types it keeps whatever prepareForReuse
     * left. Callers must ensure mItem is non-null.
     */
    private void updateMetadataLabel() {
        switch (mItem.getItemType()) {
            case PDF:
                setMetadataLabelHidden(false);
                mMetadataLabelTextView.setText(R.string.prompt_thumbnail_pdf_item);
                break;
            case Link:
                setMetadataLabelHidden(false);
                mMetadataLabelTextView.setText(R.string.prompt_thumbnail_link_item);
                break;
            case Album:
                setMetadataLabelHidden(false);
                int albumImageCount = mItem.albumImageCount;
                // The album image count is formatted into the string resource's placeholder.
                mMetadataLabelTextView.setText(getContext().getString(R.string.prompt_thumbnail_album_item_count, albumImageCount));
                break;
        }
    }

    private void updateUI() {
        final Context context = getContext();
        String thumbnailUrl = getThumbnailUrl();
        // With no URL the image is cleared and the spinner is never shown, so no load callback
        // will follow.
        if (thumbnailUrl == null) {
            mThumbnailImageView.setImageDrawable(null);
        } else {
            setProgressViewHidden(false);
            // The load finishes after this method returns: success sets the bitmap and hides the
            // spinner, while failure hides the spinner and shows the failure text. The overlays
            // below are therefore set before either callback runs.
            mThumbnailTarget = ImageUtils.getBitmapFromUriAsync(context, thumbnailUrl).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    setProgressViewHidden(true);
                    setThumbnailImageFailedTextViewHidden(false);
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    mThumbnailImageView.setImageBitmap(resource);
                    setProgressViewHidden(true);
                }
            });
        }

        setupVideoPlayButton();
        setupPageCounter();
        setupCanvasContentsMetadataLayout();

        if (mItem != null) {
            updateMetadataLabel();
        }
    }

    public void alignCanvasContentsMetadataLayoutToRight() {
        // The rule is removed before the end rule is added, so the strip is not pinned to both
        // edges at once.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mCanvasContentsMetadataLayout.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        mCanvasContentsMetadataLayout.setLayoutParams(layoutParams);
    }

    public Item getItem() {
        return mItem;
    }

    public String getThumbnailUrl() {
        if (mItem == null) {
            return null;
        }
        // Requests the thumbnail-size main image; this null-or-URL result drives both updateUI and
        // shouldHide.
        return mItem.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail);
    }

    public void prepareForReuse() {
        if (mThumbnailTarget != null) {
            // Clearing the target cancels an in-flight load, so a late callback cannot paint the
            // previous item's bitmap onto a reused tile.
            Glide.with(getContext()).clear(mThumbnailTarget);
            mThumbnailTarget = null;
        }
        mThumbnailImageView.setImageDrawable(null);
        mVideoPlayImageView.setVisibility(GONE);
        mPageCounter.setVisibility(GONE);
        mMetadataLabelTextView.setText(null);
        mCanvasContentsMetadataLayout.setVisibility(GONE);
        setMetadataLabelHidden(true);
        setProgressViewHidden(true);
        setThumbnailImageFailedTextViewHidden(true);
    }

    public void setItem(Item item) {
        mItem = item;
        updateUI();
    }

    /**
     * True when there is no item or the item has no thumbnail URL.
     */
    public boolean shouldHide() {
        return getThumbnailUrl() == null;
    }
}
