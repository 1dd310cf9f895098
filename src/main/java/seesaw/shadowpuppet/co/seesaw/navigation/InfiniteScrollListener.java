package seesaw.shadowpuppet.co.seesaw.navigation;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    private int mVisibleThreshold = 3;
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;

    private int mPreviousTotal = 0;
    /**
     * Starts true; the first scroll with items clears it and records the starting count before the
     * threshold check runs.
     */
    private boolean mLoading = true;
    private LinearLayoutManager mLinearLayoutManager;

    public InfiniteScrollListener(LinearLayoutManager layoutManager) {
        mLinearLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        Log.d("LOG", "OnScrolled");

        mVisibleItemCount = recyclerView.getChildCount();
        mTotalItemCount = mLinearLayoutManager.getItemCount();
        mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // The flag clears only once the count has grown past the count recorded when it last
        // cleared, that is once the requested page has arrived.
        if (mLoading) {
            if (mTotalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = mTotalItemCount;
            }
        }

        // Loads more when at most 3 items lie past the visible window: with 20 items, 5 visible
        // and the first visible at 12, 20 - 5 = 15 <= 15 triggers.
        if (!mLoading && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + mVisibleThreshold)) {
            onLoadMore();
            mLoading = true;
        }
    }

    public abstract void onLoadMore();

    public interface onLoadingFinished {
        public void onSuccess();
        public void onFailure();
    }
}
