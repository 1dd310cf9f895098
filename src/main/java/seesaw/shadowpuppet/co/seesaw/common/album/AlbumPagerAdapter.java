/*
 * Pages through the images of one album item in a ViewPager. Each page inflates the album item
 * layout, adds it to the container, and passes it to a short-lived holder. The holder wires click
 * and zoom handling, then starts loading the thumbnail-sized URL for that position through
 * ImageUtils with a Glide request listener. The page count comes from the item's albumImageCount,
 * but the URL comes from the resized thumbnail list at the same position, so that list needs at
 * least that many entries. Each page object is its inflated root view, so pages are matched and
 * removed by identity.
 */
package seesaw.shadowpuppet.co.seesaw.common.album;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.views.MyImageViewTouch;

public class AlbumPagerAdapter extends PagerAdapter {

    private final Item mItem;
    private View.OnClickListener mAlbumClickListener;
    private boolean mIsZoomable;

    public AlbumPagerAdapter(Item item, View.OnClickListener itemClickListener, boolean isZoomable) {
        mItem = item;
        mAlbumClickListener = itemClickListener;
        mIsZoomable = isZoomable;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pagerViewRoot = LayoutInflater.from(container.getContext()).inflate(R.layout.view_pager_album_item, container, false);
        // The page is attached to the container before its image load starts; returning this same
        // view is what lets isViewFromObject match it by identity.
        container.addView(pagerViewRoot);

        // The holder is not stored anywhere; it stays reachable only through the listeners it
        // registers on the page's views. The list element is cast to String, so the list must hold
        // URL strings.
        new PagerViewHolder(pagerViewRoot, mAlbumClickListener, mIsZoomable)
                .loadImage((String) mItem.getResizedAssetUrlsForAlbum(Item.ItemImageSize.Thumbnail).get(position));
        return pagerViewRoot;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // The page count is read from albumImageCount rather than from the size of the URL list
        // used in instantiateItem.
        return mItem.albumImageCount;
    }

    /**
     * Looks up the image, spinner and error views of one page, sets up click and zoom behaviour,
     * and switches visibility between them as the load reports back.
     */
    private static class PagerViewHolder {
        private MyImageViewTouch mImageView;
        private CircularProgressBar mProgressBar;
        private TextView mErrorTextView;
        private Context mContext;

        PagerViewHolder(View dataView, View.OnClickListener itemClickListener, boolean isZoomable) {
            mImageView = (MyImageViewTouch) dataView.findViewById(R.id.view_pager_album_item_image);
            mProgressBar = (CircularProgressBar) dataView.findViewById(R.id.view_pager_album_item_image_progress);
            mErrorTextView = (TextView) dataView.findViewById(R.id.view_pager_album_item_error_textview);
            mContext =  dataView.getContext();
            // A tap anywhere on the page root reaches the same listener that single taps on the
            // image forward to.
            dataView.setOnClickListener(itemClickListener);
            configureZoomImageView(itemClickListener, isZoomable);
        }

        private void configureZoomImageView(View.OnClickListener itemClickListener, boolean isZoomable) {
            // Scaling, scrolling and the scalable flag all follow isZoomable together, so a
            // non-zoomable page is fully fixed.
            mImageView.setScaleEnabled(isZoomable);
            mImageView.setScrollEnabled(isZoomable);
            mImageView.setIsScalable(isZoomable);
            mImageView.setSingleTapListener(() -> {
                // The click listener receives the image view as its source, then the image still
                // runs its own single-tap handling.
                itemClickListener.onClick(mImageView);
                mImageView.onSingleTapConfirmed();
            });
        }

        private void loadImage(String mediumItemUrl) {
            // The spinner stays visible until one of the two callbacks below hides it.
            mProgressBar.setVisibility(View.VISIBLE);
            ImageUtils.loadImageFromUriWithCallback(mContext, mediumItemUrl, mImageView, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    mProgressBar.setVisibility(View.GONE);
                    // On failure the image is hidden and the error text shown, so the page shows
                    // only the message.
                    mImageView.setVisibility(View.GONE);
                    mErrorTextView.setVisibility(View.VISIBLE);
                    // Returning false leaves Glide to carry on with its default handling of the
                    // failure.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    mProgressBar.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);
                    // Returning false lets Glide set the loaded drawable on the target itself.
                    return false;
                }
            });
        }
    }
}
