/*
 * Shows a class's message summaries with pull-to-refresh, and a bell button that switches to
 * notifications. onCreate installs a class inbox presenter, onCreateView wires the views and may
 * fetch at once, and both the success and failure callbacks end the pull gesture. The switch
 * between messages and notifications depends on the layout: with bottom tabs the notifications
 * fragment goes into this fragment's detail container, otherwise a container callback does the
 * swap. A bottom inset is kept in a field and applied as list padding whenever the list exists.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.StudentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.TeacherActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassAnnouncementManager;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.InboxFilter;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ClassInboxFilterFragment extends BaseInboxFilterFragment {

    /*
     * Interfaces
     */
    public interface InboxContainerCallback {
        /**
         * Implemented by the container that swaps inbox and notifications; called only when the
         * layout has no bottom tabs.
         */
        void toggleToInboxFragment();

        void toggleToNotificationsFragment();
    }

    private static final String LOG_TAG = ClassInboxFilterFragment.class.getSimpleName();

    protected PtrFrameLayout mPtrFrameLayout;
    protected Button mNotificationsLabelButton;

    /**
     * Null when built with newInstance(); showNotificationsFragment then looks the container up by
     * tag.
     */
    private InboxContainerCallback mInboxCallback;
    /**
     * Kept so an inset set before the list view exists is still applied in onActivityCreated.
     */
    private int mBottomInset;

    /*
     * Lifecycle
     */
    public static ClassInboxFilterFragment newInstance() {
        return newInstance(null);
    }

    public static ClassInboxFilterFragment newInstance(InboxContainerCallback inboxCallback) {
        ClassInboxFilterFragment fragment = new ClassInboxFilterFragment();
        fragment.mInboxCallback = inboxCallback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mPresenter is set before super.onCreate runs, so it already exists during the base
        // class's onCreate.
        mPresenter = new ClassInboxPresenterImpl(this, this, new ClassAnnouncementManager(getActivity()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies an inset that may have been stored before the views were created.
        setBottomContentInset(mBottomInset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Session session = Session.getInstance();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mNotificationsLabelButton = rootView.findViewById(R.id.fragment_inbox_notifications_button);
        mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.drawer_material_style_ptr_frame);

        mProgressSpinner.setVisibility(View.VISIBLE);
        configureNotificationsButton();

        // With no person on the session the badged toggle is hidden.
        if (session.getPerson() == null) {
            mBadgedToggleView.setVisibility(View.GONE);
        }

        // A pull reruns fetchSummaries; the success and failure overrides below call
        // refreshComplete to end the gesture.
        PullToRefreshFragmentUtils.setup(getActivity(), mRecyclerView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout input) {
                fetchSummaries();
                return null;
            }
        });

        // fetch right away unless using the bottom tab layout outside the activity center
        if (!AppUtils.isBottomTabLayout(getActivity()) || session.getMenuType() == Session.MenuType.ACTIVITY_CENTER) {
            fetchSummaries();
        }

        return rootView;
    }

    /*
     * BaseInboxView
     */
    @Override
    public void updateUiOnFetchSummarySuccess() {
        super.updateUiOnFetchSummarySuccess();
        // Ends the pull indicator after every successful fetch, whether or not a pull started it.
        mPtrFrameLayout.refreshComplete();
    }

    @Override
    public void displayFetchSummariesFailure(NetworkAdaptor.Error error) {
        // Failure also ends the pull indicator, so a failed refresh does not leave it spinning.
        super.displayFetchSummariesFailure(error);
        mPtrFrameLayout.refreshComplete();
    }

    @Override
    public void didLoadInboxFilter(ThreadPreview threadPreview, int totalUnseenCount, int totalMessageCount) {
        // Without bottom tabs the loaded filter is wrapped in an InboxFilter and posted on the
        // event bus instead of being handled by the base class.
        if (!AppUtils.isBottomTabLayout(getActivity())) {
            InboxFilter inboxFilter = new InboxFilter(threadPreview, totalUnseenCount, totalMessageCount);
            AppConfig.getInstance().getEventBus().post(new InboxFilter.InboxFilterDidChangeEvent(inboxFilter));
        } else {
            super.didLoadInboxFilter(threadPreview, totalUnseenCount, totalMessageCount);
        }
    }

    @Override
    public void refreshContent() {
        fetchSummaries();
    }

    /*
     * Content inset
     */
    public void setBottomContentInset(int inset) {
        // Only the bottom padding is set; left, top and right are reset to zero. The value is
        // stored even when the list is null.
        mBottomInset = inset;
        if (mRecyclerView != null) {
            mRecyclerView.setPadding(0, 0, 0, mBottomInset);
        }
    }

    /*
     * Inbox or notifications
     */
    @Override
    protected void showMessagesList() {
        super.showMessagesList();

        // With bottom tabs the swap happens in this fragment instead, so the container is not
        // told.
        if (!AppUtils.isBottomTabLayout(getActivity()) && mInboxCallback != null) {
            mInboxCallback.toggleToInboxFragment();
        }
    }

    @Override
    protected void showNotificationsFragment() {
        super.showNotificationsFragment();

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Session session = Session.getInstance();

        MCClass mcClass = session.getClassObject();
        // Clears the class's notification count and refreshes the toggle badge before the
        // notifications show.
        ClassNotificationCountManager.getInstance().clearNotificationsCountForClass(mcClass.classId);
        mPresenter.updateNotificationsToggleTotalUnseenBadge();

        // Teacher sessions get the teacher activity center, all others the student one; an
        // existing child found by tag is reused.
        if (session.isTeacherSession()) {
            mNotificationsFragment = (TeacherActivityCenterFragment) getChildFragmentManager().findFragmentByTag("notifications_fragment_tag");
            if (mNotificationsFragment == null) {
                mNotificationsFragment = new TeacherActivityCenterFragment();
            }
        } else {
            mNotificationsFragment = (StudentActivityCenterFragment) getChildFragmentManager().findFragmentByTag("notifications_fragment_tag");
            if (mNotificationsFragment == null) {
                mNotificationsFragment = new StudentActivityCenterFragment();
            }
        }

        // Bottom tabs: the notifications fragment replaces the detail container and the bell
        // button is hidden, since the notifications are now on screen.
        if (AppUtils.isBottomTabLayout(getActivity())) {
            ft.replace(R.id.fragment_inbox_framelayout_detail_container, mNotificationsFragment, "notifications_fragment_tag");
            hideNotificationsButton();
        } else {
            if (mInboxCallback == null) {
                // Falls back to the fragment tagged for the shared inbox tab in the parent
                // fragment manager.
                mInboxCallback = (InboxAndNotificationsContainerFragment) getFragmentManager().findFragmentByTag(
                        ClassTabPagerAdapter.AdapterFragment.SHARED_INBOX.getTag());
            }
            if (mInboxCallback != null) {
                mInboxCallback.toggleToNotificationsFragment();
            }
        }

        // Commits in both branches; outside bottom tabs the transaction holds no operations.
        ft.commit();
    }

    /*
    * Notifications button
    */
    private void configureNotificationsButton() {
        // Shows the label with a bell icon tinted white at its left.
        mNotificationsLabelButton.setVisibility(View.VISIBLE);
        Drawable drawable =
                getActivity().getResources().getDrawable(R.drawable.ic_bell);
        DrawableCompat.setTint(drawable, Color.WHITE);
        mNotificationsLabelButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Called only in the bottom-tab branch of showNotificationsFragment.
     */
    private void hideNotificationsButton() {
        mNotificationsLabelButton.setVisibility(View.GONE);
    }
}
