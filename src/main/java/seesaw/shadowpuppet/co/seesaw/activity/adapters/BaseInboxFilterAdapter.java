package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public abstract class BaseInboxFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected InboxFilterListCallback mFilterCallback;
    protected List<ThreadPreview> mThreadPreviewList;
    protected Map<String, Integer> mUnreadCounts;
    protected int mConversationSelectedIndex;
    protected int mConversationToLoadIndex;
    protected String mConversationIdToLoad;

    public BaseInboxFilterAdapter(List<ThreadPreview> threadPreviewList, Map<String, Integer> unreadCounts, InboxFilterListCallback filterCallback, String conversationId) {
        mThreadPreviewList = threadPreviewList;
        mUnreadCounts = unreadCounts;
        mFilterCallback = filterCallback;
        mConversationIdToLoad = conversationId;
    }

    private void setSelectedIndex(int index) {
        mConversationSelectedIndex = index;

        ThreadPreview currFilterItem = mThreadPreviewList.get(mConversationSelectedIndex);
        mConversationIdToLoad = currFilterItem.conversationId;

    }

    /**
     * ViewHolder class for rows in the inbox list
     */

    public static class ThreadPreviewViewHolder extends RecyclerView.ViewHolder {

        protected ImageView mConversationImage;
        protected TextView mTitle;
        protected TextView mSubtitle;
        protected TextView mBadge;

        protected Typeface mTitleTypeface;
        protected Typeface mSubtitleTypeFace;

        public ThreadPreviewViewHolder(View itemView) {
            super(itemView);

            mConversationImage = itemView.findViewById(R.id.listrow_thread_preview_image);
            mTitle = itemView.findViewById(R.id.listrow_thread_preview_title);
            mSubtitle = itemView.findViewById(R.id.listrow_thread_preview_subtitle);
            mBadge = itemView.findViewById(R.id.listrow_thread_preview_unread_badge);

            mTitleTypeface = mTitle.getTypeface();
            mSubtitleTypeFace = mSubtitle.getTypeface();
        }

        public void resetRowTextTypeface() {
            mTitle.setTypeface(mTitleTypeface);
            mSubtitle.setTypeface(mSubtitleTypeFace);
        }

        public void setBadgeCount(int badgeCount) {
            if (badgeCount > 0) {
                mBadge.setText(String.valueOf(badgeCount));
                mBadge.setVisibility(View.VISIBLE);
                setRowTextBold();
                AppTheme.setThemeToViews(mBadge);
            } else {
                mBadge.setVisibility(View.GONE);
                resetRowTextTypeface();
            }
        }

        public void setConversationImage(String conversationImageUrl) {
            ImageUtils.loadCircleImage(itemView.getContext(), conversationImageUrl, mConversationImage);
        }

        public void setRowTextBold() {
            mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
            mSubtitle.setTypeface(mSubtitle.getTypeface(), Typeface.BOLD);
        }

        public void setSubtitle(String subtitle) {
            if (StringUtils.isEmpty(subtitle)) {
                mSubtitle.setVisibility(View.GONE);
            } else {
                mSubtitle.setVisibility(View.VISIBLE);
                mSubtitle.setText(subtitle);
            }
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }


    /**
     * @return Index of the conversation that should be loaded.
     */
    public int getConversationToLoadIndex() {
        return mConversationToLoadIndex;
    }


    public void updateAdapterData(List<ThreadPreview> threadPreviews, Map<String, Integer> unreadCounts) {
        mThreadPreviewList = threadPreviews;
        mUnreadCounts = unreadCounts;
    }

    /**
     * Sets the click listener for a row.
     */
    protected abstract void setItemClickListener(final ThreadPreviewViewHolder inboxFilterViewHolder, final int index);


    /**
     * Performs appropriate action for when a list item is clicked
     */
    public abstract void loadItemConversationActivity(int index);

    // ================= Adapter ================== //

    /**
     * Shows the item's conversation in the conversation activity
     */
    public void loadItemByIndex(int index) {
        loadItemConversationActivity(index);
        setSelectedIndex(index);
    }

    @Override
    public int getItemCount() {
        return mThreadPreviewList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (mThreadPreviewList != null) {

            // get an inbox filter item and assign it to the filterViewHolder
            setThreadPreviewViews((ThreadPreviewViewHolder) viewHolder, position);
        }
    }

    private void setThreadPreviewViews(final ThreadPreviewViewHolder threadPreviewViewHolder, final int index) {
        ThreadPreview currFilterItem = mThreadPreviewList.get(index);

        if (mConversationIdToLoad != null && mConversationIdToLoad.equals(currFilterItem.conversationId)) {
            mConversationToLoadIndex = index;
        }

        if (currFilterItem != null) {
            setThreadPreviewSelected(index == mConversationSelectedIndex, threadPreviewViewHolder);
            styleThreadPreviewViewHolder(threadPreviewViewHolder, currFilterItem);
            setItemClickListener(threadPreviewViewHolder, index);
        }
    }

    private void styleThreadPreviewViewHolder(final ThreadPreviewViewHolder threadPreviewViewHolder, final ThreadPreview threadPreview) {
        int badgeCount = mUnreadCounts != null && mUnreadCounts.containsKey(threadPreview.conversationId) ? mUnreadCounts.get(threadPreview.conversationId) : 0;

        threadPreviewViewHolder.setBadgeCount(badgeCount);
        threadPreviewViewHolder.setConversationImage(threadPreview.conversationImageUrl);
        threadPreviewViewHolder.setTitle(threadPreview.title);
        threadPreviewViewHolder.setSubtitle(threadPreview.subtitle);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listrow_conversation_thread_preview, viewGroup, false);
        return new ThreadPreviewViewHolder(view);
    }


    /**
     * Setter to set if an item is selected or no longer selected
     */
    public void setThreadPreviewSelected(boolean selected, final ThreadPreviewViewHolder inboxFilterViewHolder) {
    }


    /**
     * Callback to the main fragment activity for specific actions from the adapter
     */
    public interface InboxFilterListCallback {
        Activity getBaseActivity();

        void didLoadInboxFilter(ThreadPreview threadPreview, int index, int badgeCount);
    }
}
