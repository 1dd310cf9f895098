/*
 * Shows an image or drawing item as one picture on top of the shared preview chrome that the base
 * layout provides. displayPreviewImage starts an asynchronous load into the preview image view.
 * onMeasure sizes that view from the current item before normal measuring. prepareForReuse cancels
 * any pending load and empties the view, so a recycled layout never shows the previous item's
 * picture. The image view field is set only in initViews, which the base init calls, so init must
 * run before any of these.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;

/**
 * This class is for displaying images and drawings.
 */

public class ImageAndDrawingPreviewLayout extends ItemPreviewBaseLayout {

    protected ImageView mPreviewImageView;

    public ImageAndDrawingPreviewLayout(Context context) {
        super(context);
        // Adds this type's own layout as extra children, after the base constructor has already
        // inflated the shared layout into the same parent.
        inflate(context, R.layout.image_drawing_item_preview_layout, this);
    }

    public ImageAndDrawingPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.image_drawing_item_preview_layout, this);
    }

    /**
     * Shows the spinner before loading starts; it is hidden again once a drawable is ready or the load fails.
     */
    public void displayPreviewImage(String url) {
        showProgress(true);
        ImageUtils.loadImageFromUriWithCallback(
                getContext(),
                url,
                mPreviewImageView,
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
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
    }

}
