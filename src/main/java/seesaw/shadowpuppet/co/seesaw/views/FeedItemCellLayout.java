/*
 * Sizes the rear image container of a feed cell from the bound item's thumbnail dimensions during
 * measurement. setItem stores the item and requests a new layout. onMeasure then sets the
 * container's width and height before letting RelativeLayout measure the children.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class FeedItemCellLayout extends RelativeLayout {
    private Item mItem;

    public FeedItemCellLayout(Context context) {
        super(context);
    }

    public FeedItemCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedItemCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItem(Item item) {
        mItem = item;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Default height, kept for notes, for a missing item or for an invalid thumbnail size; the
        // width then stays the full measured width.
        int height = getResources().getDimensionPixelSize(R.dimen.feed_rear_image_height);
        View imageRelativeLayout = findViewById(R.id.rear_image_layout);
        ImageView imageView = (ImageView) findViewById(R.id.rear_image_view);
        if (mItem != null && (mItem.getItemType() != Item.ItemType.Note )) {
            Size imageSize = mItem.getMainImageSize(Item.ItemImageSize.Thumbnail);
            if (imageSize.isValid()) {
                // whether the image should scale up to fill the feed width
                boolean shouldScaleUpImageToFillWidth = getResources().getBoolean(R.bool.feed_should_scale_up_photo);
                double imageHeightWidthRatio = imageSize.height/imageSize.width;
                if (shouldScaleUpImageToFillWidth) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    // not big enough to fill the width, then scale type should be centre
                    if (width > (int) imageSize.width) {
                        width = (int) imageSize.width;
                    }
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
                // For example, a 400x300 thumbnail in a 1080px cell: with scaling, the ratio 0.75
                // gives ceil(810) = 810; without scaling, the width drops to 400 and the height to
                // 300.
                height = (int) Math.ceil(imageHeightWidthRatio * width);
                // Caps the image at a square, so a 300x600 thumbnail in a 1080px scaling cell gets
                // 1080 instead of 2160.
                if (height > width) {
                    height = width;
                }
            }
        }

        // Params are written before super.onMeasure so the children are measured with the new
        // size.
        RelativeLayout.LayoutParams params = (LayoutParams) imageRelativeLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
