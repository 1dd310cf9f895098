/*
 * Shows the inbox as a list of conversation previews. A two-sided toggle swaps the list for a
 * notifications fragment hosted in the same frame container. An InboxPresenter drives the content:
 * lifecycle events are forwarded to it, and it calls back through the view methods to bind the
 * adapter and show progress, badges, errors and empty states. Deep-link extras are read from the
 * host activity's intent in onCreate and applied once when the list is first bound. They are then
 * removed from both the fields and the intent, so a redisplay does not repeat them. The toggle
 * side, 1 for messages or 2 for notifications, decides which view is visible and whether empty
 * states apply.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseInboxFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.InboxPresenter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.InboxFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.BadgedDoubleSidedToggleImageView;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class BaseInboxFilterFragment extends BaseFragment
        implements BaseInboxFilterAdapter.InboxFilterListCallback, EmptyStateView, InboxFragmentView, BadgedDoubleSidedToggleImageView.DoubleSidedOnToggledListener {

    private static final String LOG_TAG = BaseInboxFilterFragment.class.getSimpleName();

    /**
     * Must be non-null by onCreate, which calls it straight away, and it stays in use for every
     * lifecycle and view callback after that.
     */
    protected InboxPresenter mPresenter;
    protected EmptyStatePresenter mEmptyStatePresenter = new EmptyStatePresenterImpl();

    /**
     * Side values passed to the toggle view's getSelectedSide, setSelectedSide and badge methods.
     */
    protected static final int ACTIVE_STATE_MESSAGES = 1;
    protected static final int ACTIVE_STATE_NOTIFICATIONS = 2;
    protected static final String BADGED_TOGGLE_VIEW_STATE = "badge_toggle_view_state";
    protected static final String NOTIFICATIONS_FRAGMENT_TAG = "notifications_fragment_tag";

    /**
     * Conversation to open once the list is bound. It is null after it has been applied.
     */
    protected String mDeepLinkConversationId;
    /**
     * When true, the first bind switches to the notifications side.
     */
    protected boolean mIsFromNotificationDeepLink;
    protected RecyclerView mRecyclerView;
    protected FrameLayout mFrameLayoutRootContainer;
    protected View mProgressSpinner;
    protected BadgedDoubleSidedToggleImageView mBadgedToggleView;
    protected AbstractActivityCenterFragment mNotificationsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.hasExtra("bundle_key_conversation_id")) {
            mDeepLinkConversationId = intent.getStringExtra("bundle_key_conversation_id");
        }

        if (intent != null && intent.hasExtra("bundle_key_toggle_to_inbox_notifications")) {
            // The default of true is never used, because the extra's presence is checked first.
            mIsFromNotificationDeepLink = intent.getBooleanExtra("bundle_key_toggle_to_inbox_notifications", true);
        }

        mPresenter.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_inbox_filter, container, false);
        // The frame container holds either the empty-state view or the notifications fragment. It
        // is shown whenever the list is hidden.
        mFrameLayoutRootContainer = (FrameLayout) rootView.findViewById(R.id.fragment_inbox_framelayout_detail_container);

        mBadgedToggleView = (BadgedDoubleSidedToggleImageView) rootView.findViewById(R.id.inbox_badged_toggle_view);
        // Taps on either side arrive in onToggled through this listener.
        mBadgedToggleView.setOnToggleClickListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_inbox_recyclerview);
        mProgressSpinner = rootView.findViewById(R.id.progress_view);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // draw a divider between rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getParentActivity(), RecyclerView.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    /**
     * Below are interface methods for {@link EmptyStateView}, {@link BaseInboxFilterAdapter.InboxFilterListCallback}
     * and {@link InboxFragmentView}
     */
    @Override
    public void bindRecyclerView(final BaseInboxFilterAdapter adapter, List<ThreadPreview> summaries) {
        mRecyclerView.setAdapter(adapter);

        // A conversation id takes precedence. Because the method returns after handling it, a
        // pending notifications flag stays set and is acted on at a later bind.
        if (!StringUtils.isEmpty(mDeepLinkConversationId)) {
            // Linear search that loads only the first preview whose conversationId matches, by its
            // index; for example, a match at index 3 calls loadItemByIndex(3). If nothing matches,
            // nothing opens, but the id is still cleared.
            for (int i = 0; i < summaries.size(); i++) {
                ThreadPreview threadPreview = summaries.get(i);
                if (mDeepLinkConversationId.equals(threadPreview.conversationId)) {
                    adapter.loadItemByIndex(i);
                    break;
                }
            }

            // Clear intent data. We don't need to do anything more, but we
            // don't want the same data being used if redisplayed.
            clearDeepLinkingBundleDataForConversationId();
            return;
        }

        // Unlike the inbox, notifications are in a separate fragment. So, we swap the view here
        if (mIsFromNotificationDeepLink) {
            // Selects side 2 in code, then runs onToggled itself so the notifications fragment is
            // swapped in.
            mBadgedToggleView.setSelectedSide(ACTIVE_STATE_NOTIFICATIONS);
            onToggled();

            // Clear intent data, so it's not used if this fragment redisplays
            clearDeepLinkingBundleDataForToggleToInboxNotification();
        }
    }

    @Override
    public void detachEmptyStateView() {
        mEmptyStatePresenter.removeEmptyState();
    }

    @Override
    public void didLoadInboxFilter(ThreadPreview threadPreview, int pageNumber, int totalSummaries) {
        // Opens the chosen conversation. The extras carry the preview, its page position and the
        // summary total supplied by the adapter.
        Intent intent = new Intent(getActivity(), ConversationContainerActivity.class);
        intent.putExtra("key_conversation_summary_info", threadPreview);
        intent.putExtra("key_conversation_position", pageNumber);
        intent.putExtra("key_conversation_unread_count", totalSummaries);
        getActivity().startActivity(intent);
    }

    @Override
    public void displayEmptyState(EmptyState.Type type) {
        // Forwards only on the messages side. displayEmptyStateView repeats the side check, so
        // direct callers are covered too.
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_MESSAGES) {
            displayEmptyStateView(type);
        }
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type type) {
        // Empty state is relevant only to the messages tab, so return here if the active
        // selection is in the notifications tab
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_NOTIFICATIONS) {
            return;
        }

        // If a notifications fragment was attached, its removal leaves the container in its
        // current state. Otherwise the list is hidden and the container shown to hold the empty
        // state.
        if (!removeNotificationsFragment()) {
            mRecyclerView.setVisibility(View.GONE);
            mFrameLayoutRootContainer.setVisibility(View.VISIBLE);
        }

        // The spinner is dismissed before the empty-state view is placed into the container.
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        mEmptyStatePresenter.displayEmptyState(type, mFrameLayoutRootContainer);
        mFrameLayoutRootContainer.invalidate();
    }

    @Override
    public void displayFetchSummariesFailure(NetworkAdaptor.Error error) {
        mProgressSpinner.setVisibility(View.GONE);
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void displayUnreadMessagesBadge() {
        mBadgedToggleView.setBadgeCount(ACTIVE_STATE_MESSAGES, mPresenter.getTotalUnreadMessagesCount());
        mBadgedToggleView.showBadge(ACTIVE_STATE_MESSAGES);
    }

    @Override
    public void displayUnseenNotificationsBadge() {
        mBadgedToggleView.setBadgeCount(ACTIVE_STATE_NOTIFICATIONS, mPresenter.getTotalUnseenNotificationsCount());
        mBadgedToggleView.showBadge(ACTIVE_STATE_NOTIFICATIONS);
    }

    @Override
    public Activity getBaseActivity() {
        return getActivity();
    }

    @Override
    public void hideBadge() {
        // Hides only the badge of the side currently selected.
        if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_MESSAGES) {
            mBadgedToggleView.hideBadge(ACTIVE_STATE_MESSAGES);
        } else if (mBadgedToggleView.getSelectedSide() == ACTIVE_STATE_NOTIFICATIONS) {
            mBadgedToggleView.hideBadge(ACTIVE_STATE_NOTIFICATIONS);
        }
    }

    @Override
    public void onToggled() {
        int activeToggleSide = mBadgedToggleView.getSelectedSide();

        // The empty state is cleared on every switch so it cannot linger under the other side.
        removeEmptyState();
        if (activeToggleSide == ACTIVE_STATE_MESSAGES) {
            showMessagesList();
            // The messages side refetches the summaries on each toggle.
            mPresenter.fetchInboxSummary();
        } else if (activeToggleSide == ACTIVE_STATE_NOTIFICATIONS) {
            // On the notifications side, an attached fragment is left untouched. Only a missing or
            // detached one is shown and reloaded.
            if (mNotificationsFragment == null || !mNotificationsFragment.isAdded()) {
                showNotificationsFragment();
                mNotificationsFragment.reload();
            }
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Refresh re-runs the toggle logic for the current side. It refetches messages, or reloads
        // a detached notifications fragment.
        onToggled();
    }

    @Override
    public void removeEmptyState() {
        detachEmptyStateView();
    }

    @Override
    public void updateUiOnFetchSummarySuccess() {
        mProgressSpinner.setVisibility(View.GONE);
    }

    @Override
    public void updateRecyclerView(BaseInboxFilterAdapter adapter) {
        // Passing false keeps the existing item views for the new adapter to rebind, instead of
        // recycling all of them.
        mRecyclerView.swapAdapter(adapter, false);
    }

    @Override
    public void willFetchSummary() {
        mProgressSpinner.setVisibility(View.VISIBLE);
    }



    /**
     * Below are all helper methods to assist with UI changes
     */
    protected void fetchSummaries() {
        mPresenter.fetchInboxSummary();
    }

    protected void showMessagesList() {
        removeNotificationsFragment();
        mRecyclerView.setVisibility(View.VISIBLE);
        mFrameLayoutRootContainer.setVisibility(View.GONE);
        // The title changes only in the bottom-tab layout, while showNotificationsFragment sets
        // its title unconditionally.
        if (AppUtils.isBottomTabLayout(getActivity())) {
            setCenterTitleText(getString(R.string.tab_title_inbox));
        }
    }

    protected void showNotificationsFragment() {
         mFrameLayoutRootContainer.setVisibility(View.VISIBLE);
         mRecyclerView.setVisibility(View.GONE);
         setCenterTitleText(getString(R.string.notifications));

        // Leaving the list also closes any open soft keyboard.
        ViewUtils.dismissSoftKeyboard(mRecyclerView);
    }

    /**
     * Below are helper methods for the notifications fragment and deep linking data
     */
    private boolean removeNotificationsFragment() {
        // Returns true only when a fragment was attached and its removal was committed.
        // displayEmptyStateView uses the result to decide whether to change visibilities.
        if (mNotificationsFragment != null && mNotificationsFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mNotificationsFragment);
            transaction.commit();
            return true;
        }
        return false;
    }

    private void clearDeepLinkingBundleDataForConversationId() {
        mDeepLinkConversationId = null;
        // Also removed from the intent, because onCreate reads these extras again if the fragment
        // is recreated within the same activity.
        getActivity().getIntent().removeExtra("bundle_key_conversation_id");
        getActivity().getIntent().removeExtra("bundkle_key_fragment");
    }

    private void clearDeepLinkingBundleDataForToggleToInboxNotification() {
        mIsFromNotificationDeepLink = false;
        // Removed from the intent for the same reason, so a recreated fragment does not switch to
        // notifications again.
        getActivity().getIntent().removeExtra("bundle_key_toggle_to_inbox_notifications");
    }
}
