/*
 * Supplies ViewPager pages for the pages of one collection item. Each page inflates a layout and
 * loads a resized image through ImageUtils, using a Glide RequestListener that switches between
 * the spinner, the image and the error text. When the page has a video URL, it also shows a play
 * button that opens VideoPlayerActivity. The page count comes from numCollectionPages, which can
 * be larger than the loaded page list, so positions past the loaded list show only the spinner.
 * Built pages are tagged with their CollectionItemPage, so after reset swaps the list,
 * getItemPosition can find each page's new index or drop it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.views.MyImageViewTouch;

public class CollectionPagerAdapter extends PagerAdapter {
    private Item mCollectionItem;
    private Item.ItemImageSize mThumbnailSize;
    private CollectionEventListener mCollectionEventListener;
    private boolean mIsZoomable;

    /**
     * Holds one page's views and its callbacks. A new holder is built for every instantiated page,
     * and pages are never recycled.
     */
    private static class PagerViewHolder {
        private MyImageViewTouch mImageView;
        private ImageView mPlayButton;
        private CircularProgressBar mProgressBar;
        private TextView mErrorTextView;
        private Context mContext;
        private Runnable mOnPageImageLoaded;

        PagerViewHolder(View parent, View.OnClickListener clickListener, Runnable onPageImageLoadedRunnable, boolean isZoomable) {
            mImageView = (MyImageViewTouch) parent.findViewById(R.id.view_pager_collection_item_image);
            mPlayButton = (ImageView) parent.findViewById(R.id.view_pager_collection_video_play);
            mProgressBar = (CircularProgressBar) parent.findViewById(R.id.view_pager_collection_item_image_progress);
            mErrorTextView = (TextView) parent.findViewById(R.id.view_pager_collection_item_error_textview);
            mContext = parent.getContext();
            mOnPageImageLoaded = onPageImageLoadedRunnable;

            // Clicks on the page background and single taps on the image both reach the same
            // listener, which reports the page's position.
            parent.setOnClickListener(clickListener);
            configureZoomImageView(clickListener, isZoomable);
        }

        /**
         * One flag turns scaling, scrolling and the scalable state on or off together, so a
         * non-zoomable pager shows a fixed image while single taps still pass through.
         */
        private void configureZoomImageView(View.OnClickListener clickListener, boolean isZoomable) {
            mImageView.setScaleEnabled(isZoomable);
            mImageView.setScrollEnabled(isZoomable);
            mImageView.setIsScalable(isZoomable);
            mImageView.setSingleTapListener(
                    () -> {
                        // forward the tap to the click listener
                        clickListener.onClick(mImageView);
                        // After forwarding the tap, lets the image view run its own single-tap
                        // handling as well.
                        mImageView.onSingleTapConfirmed();
                    }
            );
        }

        private void loadImage(String url) {
            // Shows the spinner before the request, and whichever callback fires hides it. On
            // failure the error text replaces the image; on success the image is shown and the
            // page-loaded runnable runs.
            mProgressBar.setVisibility(View.VISIBLE);
            ImageUtils.loadImageFromUriWithCallback(mContext, url, mImageView, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    mProgressBar.setVisibility(View.GONE);
                    mImageView.setVisibility(View.GONE);
                    mErrorTextView.setVisibility(View.VISIBLE);

                    // Returning false lets Glide continue its normal handling of the target after
                    // this listener runs.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    mProgressBar.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);

                    mOnPageImageLoaded.run();

                    return false;
                }
            });
        }
    }

    public interface CollectionEventListener {
        void onCollectionItemClick(int collectionPosition);
        void onPageImageLoad();
    }

    public CollectionPagerAdapter(Item collectionItem, CollectionEventListener listener, Item.ItemImageSize thumbnailSize, boolean isZoomable) {
        mCollectionItem = collectionItem;
        mCollectionEventListener = listener;
        mThumbnailSize = thumbnailSize;
        mIsZoomable = isZoomable;
    }

    /**
     * The listener captures this page's data, so the play button always opens the URL the page had
     * when it was built, passed under VIDEO_URL_KEY.
     */
    private void setupVideoPage(Context context, CollectionItemPage collectionPageData, ImageView playView) {
        View.OnClickListener listener = v -> {
            Intent videoPlayerIntent = new Intent(context, VideoPlayerActivity.class);
            videoPlayerIntent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, collectionPageData.videoUrl);
            context.startActivity(videoPlayerIntent);
        };

        playView.setVisibility(View.VISIBLE);
        playView.setOnClickListener(listener);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // This count can exceed collectionPages.objects.size() while pages are still loading;
        // instantiateItem covers the extra positions.
        return mCollectionItem.numCollectionPages;
    }

    /**
     * Returns the tagged page's index in the current list, or POSITION_NONE so the pager destroys
     * and rebuilds the view. For example, if reset inserts one page ahead of a page that was at
     * index 2, that view now reports 3.
     */
    @Override
    public int getItemPosition(Object object) {
        CollectionItemPage page = (CollectionItemPage)((View)object).getTag();
        int index = mCollectionItem.collectionPages.objects.indexOf(page);
        if (index >= 0) {
            return index;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(collection.getContext());
        View layout = inflater.inflate(R.layout.view_pager_collection_item, collection, false);
        // The layout is inflated without attaching, so it is added here by hand; destroyItem
        // removes this same view.
        collection.addView(layout);

        // The click lambda captures this position, so the page keeps reporting the position it was
        // built for, even if reset later moves its data.
        PagerViewHolder holder = new PagerViewHolder(layout, v -> mCollectionEventListener.onCollectionItemClick(position) ,
                                                     () -> mCollectionEventListener.onPageImageLoad(), mIsZoomable);

        Context context = collection.getContext();

        if (position < mCollectionItem.collectionPages.objects.size()) {
            CollectionItemPage collectionPageData = mCollectionItem.collectionPages.objects.get(position);

            // The URL at this position is used for this page, so the resized list must be at least
            // as long as the loaded page list.
            List<String> resizedImageUrls = mCollectionItem.getResizedAssetUrlsForCollection(mThumbnailSize);
            holder.loadImage(resizedImageUrls.get(position));

            ImageView playView = holder.mPlayButton;
            if (collectionPageData.videoUrl != null) {
                setupVideoPage(context, collectionPageData, playView);
            } else {
                playView.setVisibility(View.GONE);
            }

            // set the tag here so we know what item it was in case we need to check if the collection item needs to be updated
            layout.setTag(collectionPageData);
        } else {
            // if we haven't loaded the data for this page yet, just show the spinner
            holder.mProgressBar.setVisibility(View.VISIBLE);
        }

        // The layout itself serves as the page key, and isViewFromObject matches it by identity.
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Replaces the loaded page list on the shared Item and asks the pager to recheck every page
     * through getItemPosition. numCollectionPages is left unchanged, so the page count stays the
     * same.
     */
    public void reset(List<CollectionItemPage> newPages) {
        mCollectionItem.collectionPages.objects = newPages;
        notifyDataSetChanged();
    }
}
