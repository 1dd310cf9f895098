package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class ClassInboxFilterAdapter extends BaseInboxFilterAdapter {

    private static final String LOG_TAG = "ClassInboxFilterAdapter";
    public final static int FAMILY_ANNOUNCEMENT_INDEX = 1; // Row index where the family announcements are located in the inbox
    public final static int STUDENT_ANNOUNCEMENT_INDEX = 0; // Row index where the student announcements are located in the inbox

    public ClassInboxFilterAdapter(List<ThreadPreview> threadPreviewList, Map<String, Integer> unreadCounts, InboxFilterListCallback filterCallback, String conversationId) {
        super(threadPreviewList, unreadCounts, filterCallback, conversationId);

        if (!AppUtils.isBottomTabLayout(mFilterCallback.getBaseActivity())) {
            ThreadPreview announcementPreview = mThreadPreviewList.get(STUDENT_ANNOUNCEMENT_INDEX);
            mFilterCallback.didLoadInboxFilter(announcementPreview, STUDENT_ANNOUNCEMENT_INDEX, 0);
        }
    }

    /**
     * Sets the appropriate listener for when a filter is selected in the filterViewHolder
     **/
    @Override
    public void setItemClickListener(final ThreadPreviewViewHolder threadPreviewViewHolder, final int index) {
        threadPreviewViewHolder.itemView.setOnClickListener(v -> {
            int prevSelectedFilterIndex = mConversationSelectedIndex;
            mConversationSelectedIndex = index;
            notifyItemChanged(prevSelectedFilterIndex);

            setThreadPreviewSelected(true, threadPreviewViewHolder);
            loadItemConversationActivity(index);
        });
    }

    /**
     * Styles a row in the inbox list as selected or unselected.
     */
    @Override
    public void setThreadPreviewSelected(boolean selected, final ThreadPreviewViewHolder inboxFilterViewHolder) {
        if (AppUtils.isBottomTabLayout((Activity) inboxFilterViewHolder.itemView.getContext())) {
            super.setThreadPreviewSelected(selected, inboxFilterViewHolder);
        } else {
            Context context = inboxFilterViewHolder.itemView.getContext();
            Resources resources = context.getResources();

            if (selected) {
                // A row was selected so selected state should be set to true
                inboxFilterViewHolder.itemView.setSelected(true);
                inboxFilterViewHolder.mTitle.setTextColor(Color.WHITE); // Change the text to white and set the badge count to zero since there will be no badge count
                inboxFilterViewHolder.mSubtitle.setTextColor(Color.WHITE);
                inboxFilterViewHolder.setBadgeCount(0);
            } else {
                // set style for unselected row item
                inboxFilterViewHolder.itemView.setSelected(false);
                inboxFilterViewHolder.mTitle.setTextColor(resources.getColor(R.color.text_gray));
                inboxFilterViewHolder.mSubtitle.setTextColor(resources.getColor(R.color.text_gray));
            }
        }
    }

    /**
     * Performs appropriate action for when a list item is clicked
     */
    @Override
    public void loadItemConversationActivity(int index) {
        ThreadPreview previewRowData = mThreadPreviewList.get(index);
        int badgeCount = mUnreadCounts.containsKey(previewRowData.conversationId) ? mUnreadCounts.get(previewRowData.conversationId) : 0;

        mFilterCallback.didLoadInboxFilter(previewRowData, index, badgeCount);
    }

    /**
     * For when an unread conversation is selected
     */
    public void updateBadgeOfSelectedConversation(String conversationId) {
        String classId = Session.getInstance().getClassObject().classId;
        ClassNotificationCountManager countsManager = ClassNotificationCountManager.getInstance();

        if (mUnreadCounts.containsKey(conversationId)) {
            int prevCount = mUnreadCounts.get(conversationId);
            int countBeforeLoading = prevCount * -1;

            if (countBeforeLoading == 0) {
                return;
            }

            mUnreadCounts.put(conversationId, 0);
            countsManager.updateTotalUnreadConversationMessagesCount(classId, countBeforeLoading, true);
        }
    }
}
