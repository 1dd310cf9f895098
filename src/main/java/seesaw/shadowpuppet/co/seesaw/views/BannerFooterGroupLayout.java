package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.BannerFooterLayout;

/**
 * This layout view provides a simple, generic way to setup text banners into specific positions within the view,
 * and to be able to remove them with ease.
 */
public class BannerFooterGroupLayout extends LinearLayout {
    // Keeping references to the various prompt banners and layout that can appear on the screen.
    private BannerFooterLayout mContributeBanner;
    /**
     * Each field holds at most one banner of its kind; null means none of that kind is shown.
     */
    private BannerFooterLayout mBookmarkedBanner;
    private BannerFooterLayout mAddedToCollectionBanner;

    public BannerFooterGroupLayout(Context context) {
        super(context);
    }

    public BannerFooterGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Full width, wrapped height, and a small bottom margin so stacked banners are spaced apart.
     */
    private LinearLayout.LayoutParams generateLayoutParamsWithDefaultMargins() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.margin_small);
        return layoutParams;
    }

    /**
     * Clearing the fields keeps them from pointing at views no longer in this layout, so later
     * update or remove calls stay consistent.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();

        mContributeBanner = null;
        mBookmarkedBanner = null;
        mAddedToCollectionBanner = null;
    }

    /**
     * With no banner shown, this only leaves the field null.
     */
    public void removeBookmarkedPromptBanner() {
        // Removing the view
        if (mBookmarkedBanner != null) {
            removeView(mBookmarkedBanner);
        }
        mBookmarkedBanner = null;
    }

    public void removeContributePromptBanner() {
        // Removing the view
        if (mContributeBanner != null) {
            removeView(mContributeBanner);
        }
        mContributeBanner = null;
    }

    public void removePromptAddedToCollectionBanner() {
        // Removing the view
        if (mAddedToCollectionBanner != null) {
            removeView(mAddedToCollectionBanner);
        }
        mAddedToCollectionBanner = null;
    }

    /**
     * Replaces any existing bookmarked banner. The new one is appended at the bottom, so banner
     * order follows the order of update calls, not a fixed slot.
     */
    public void updateBookmarkedPromptBanner(BannerFooterLayout newBookmarkedBanner) {
        // Removing the existing view if it exists
        if (mBookmarkedBanner != null) {
            removeView(mBookmarkedBanner);
        }
        mBookmarkedBanner = newBookmarkedBanner;
        addView(mBookmarkedBanner, generateLayoutParamsWithDefaultMargins());
    }

    public void updateContributePromptBanner(BannerFooterLayout newContributeBanner) {
        // Removing the existing view if it exists
        if (mContributeBanner != null) {
            removeView(mContributeBanner);
        }
        mContributeBanner = newContributeBanner;
        addView(mContributeBanner, generateLayoutParamsWithDefaultMargins());
    }

    public void updatePromptAddedToCollectionBanner(BannerFooterLayout newAddedToCollectionBanner) {
        // Removing the existing view if it exists
        if (mAddedToCollectionBanner != null) {
            removeView(mAddedToCollectionBanner);
        }
        mAddedToCollectionBanner = newAddedToCollectionBanner;
        addView(mAddedToCollectionBanner, generateLayoutParamsWithDefaultMargins());
    }
}
