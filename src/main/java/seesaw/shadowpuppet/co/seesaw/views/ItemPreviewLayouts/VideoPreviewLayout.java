/*
 * Shows a video item as a thumbnail image with a play button that opens the video player screen.
 * The thumbnail load follows the same path as the image preview: the spinner shows until the load
 * succeeds or fails, onMeasure sizes the thumbnail from the current item, and prepareForReuse
 * cancels the load and clears the view. showProgress is overridden so the play button is hidden
 * exactly while the spinner is visible. The shared audio player is never shown for this type.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;

/**
 * This class is for displaying videos.
 */

public class VideoPreviewLayout extends ItemPreviewBaseLayout {

    protected ImageView mPreviewImageView;
    private ImageView mVideoPlayButton;

    public VideoPreviewLayout(Context context) {
        super(context);
        inflate(context, R.layout.video_item_preview_layout, this);
    }

    public void displayPreviewImage(String url) {
        showProgress(true);
        ImageUtils.loadImageFromUriWithCallback(
                getContext(),
                url,
                mPreviewImageView,
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide still set the thumbnail. Hiding the spinner
                        // here also brings the play button back through the override below.
                        showProgress(false);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showProgress(false);
                        return false;
                    }
                }
        );
    }

    @Override
    void initViews() {
        mPreviewImageView = findViewById(R.id.item_preview_image);
        mVideoPlayButton = findViewById(R.id.item_preview_video_play);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ItemUtils.resizeImagePreviewForItem(getContext(), mItem, widthMeasureSpec, mPreviewImageView);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // setup measurements
    }

    @Override
    void prepareForReuse() {
        Glide.with(mPreviewImageView).clear(mPreviewImageView);
        mPreviewImageView.setImageDrawable(null);
        mVideoPlayButton.setTag(null);
    }

    public void setupPlayButton(Item item) {
        // Replaces any earlier listener. The item is captured at this point, so a later setItem
        // does not change which video URL the button opens.
        mVideoPlayButton.setOnClickListener((View v) -> {
            final Context context = getContext();
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, item.videoFileUrl);
            context.startActivity(intent);
        });

    }

    @Override
    public void showProgress(boolean show) {
        // The base reset path calls showProgress(false), so a recycled video preview ends up with
        // its play button visible.
        super.showProgress(show);
        int buttonVisibility = show ? View.GONE : View.VISIBLE;
        mVideoPlayButton.setVisibility(buttonVisibility);
    }

}
