package seesaw.shadowpuppet.co.seesaw.family.view.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.common.eventbus.Subscribe;
import com.readystatesoftware.viewbadger.BadgeView;

import hotchemi.android.rate.AppRate;


import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.FamilyJournalsFragment;
import seesaw.shadowpuppet.co.seesaw.family.presenter.FamilyMainPresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.FamilyMainPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.FamilyMainActivityView;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.FamilyDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EventBusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.WalkthroughController;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughDialogFragment;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.view.WalkthroughView;

/**
 * The family home: Home, Journals, Inbox and Favorites tabs of FamilyTabPagerAdapter in a
 * ViewPager above the bottom tab bar, with the family drawer. FamilyMainPresenterImpl loads the
 * dashboard and drives the tab badges. New parents and parents of an updated app see the
 * walkthrough once.
 */
public class FamilyMainActivity extends FamilyDrawerActivity implements FamilyMainActivityView, WalkthroughView {

    private static final String LOG_TAG = "FamilyMainActivity";
    private static final String WALKTHROUGH_DIALOG_TAG = "WalkthroughDialogFragment";
    private static final String WALKTHROUGH_TYPE_KEY = "walkthrough_type_key";

    private static final int TAB_COUNT = 4;

    /**
     * Request code of the add child scanner started from the drawer.
     */
    private static final int ADD_CHILD_REQUEST_CODE = 104;

    private FamilyMainPresenter mPresenter;
    private Walkthrough mWalkthrough;

    private FamilyTabPagerAdapter mTabPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SparseArray<BadgeView> mTabBadgeViews = new SparseArray<>();
    /**
     * -1 until the first tab is shown.
     */
    private int mSelectedTabPosition = -1;

    private Snackbar mUnreadMessagesBanner;

    /*
    ==================================================================
    ========================== LIFECYCLE =============================
    ==================================================================
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new FamilyMainPresenterImpl(this);
        mWalkthrough = new WalkthroughController(this);

        updateLayoutWithConfiguration(ContentDisplayConfiguration.BOTTOM_TABS);
        setupTabs();
        mPresenter.setTabLayoutView();
        mPresenter.onCreate();

        updateToolbarLeftButtonContent();

        handleIntentExtras();

        // A walkthrough already on screen is restored with the activity; only its type needs
        // restoring so that dismissing it is recorded.
        if (savedInstanceState == null) {
            mWalkthrough.requestWalkthrough(Walkthrough.WalkthroughType.FAMILY);
        } else if (savedInstanceState.getString(WALKTHROUGH_TYPE_KEY) != null) {
            mWalkthrough.restoreWalkthroughRequestFromSaveState(
                    Walkthrough.WalkthroughType.valueOf(savedInstanceState.getString(WALKTHROUGH_TYPE_KEY)));
        }

        promptRatingIfNecessary();
    }

    @Override
    public void onResume() {
        super.onResume();

        Session session = Session.getInstance();
        // The session can end while this screen is in the background.
        if (!session.hasValidSession()) {
            finish();
            return;
        }

        Crashlytics.setUserIdentifier(session.getPerson().personId);

        mPresenter.onResume();
        mPresenter.fetchInboxBadgeCount();

        versionCheck();
    }

    @Override
    protected void onPause() {
        mPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A late answer must not open a dialog over a stopped screen; onResume checks again.
        cancelVersionCheck();
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        cancelVersionCheck();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WALKTHROUGH_TYPE_KEY, mWalkthrough.getCurrentRequest().name());
    }

    /**
     * Back (the key, or the toolbar's back button inside the journals) first leaves the deeper
     * levels of the journals tab. At the top level it leaves the app without closing the home, as
     * the launcher would.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getTabFragment(mSelectedTabPosition);
        if (fragment instanceof FamilyJournalsFragment &&
                ((FamilyJournalsFragment) fragment).getCurrentStackIndex() > FamilyJournalsFragment.JOURNAL_CHILDREN_FRAGMENT_STACK_INDEX) {
            FamilyJournalsFragment journalsFragment = (FamilyJournalsFragment) fragment;
            journalsFragment.onBackPressed();
            // Back on the children list, the toolbar shows the profile button again.
            if (journalsFragment.getCurrentStackIndex() <= FamilyJournalsFragment.JOURNAL_CHILDREN_FRAGMENT_STACK_INDEX) {
                updateToolbarLeftButtonContent();
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * A child added from the drawer's scanner updates the dashboard and the journals.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ADD_CHILD_REQUEST_CODE && resultCode == RESULT_OK
                && data != null && data.getSerializableExtra("ADDED_CHILD") != null) {
            updateDashboard();
        }
    }

    /*
    ==================================================================
    ====================== TOOLBAR BASE ACTIVITY =====================
    ==================================================================
    */

    /**
     * The title of the tab on display. The inbox tab puts its own title while it is shown.
     */
    @Override
    protected String getToolbarCenterTitle() {
        if (mTabPagerAdapter == null || mSelectedTabPosition < 0) {
            return "";
        }
        return mTabPagerAdapter.getPageTitle(mSelectedTabPosition).toString();
    }

    /*
    ==================================================================
    ============================= TABS ===============================
    ==================================================================
    */

    public ViewPager getTabViewPager() {
        return mViewPager;
    }

    /**
     * Fetches the dashboard again and, once it is merged, asks the family lists to reload (for
     * example after a child was added).
     */
    public void updateDashboard() {
        mPresenter.fetchDashboardInfo(new NetworkAdaptor.APICallback<ParentDashboardInfoResponse>() {
            @Override
            public void success(ParentDashboardInfoResponse response) {
                mPresenter.updateDashboardCacheData(response);
                updateUiOnFetchDashboardInfoSuccess();
                EventBusUtils.pushRefreshDataRequest(EventBusUtils.REQUEST_REASON_ADD_CHILD);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                updateUiOnFetchDashboardInfoFailure(error);
            }
        });
    }

    /**
     * The ViewPager goes where the right panel layout would be, above the bottom tab bar.
     */
    private void setupTabs() {
        View rightPanelLayout = findViewById(R.id.right_panel_layout_view_pager);
        ViewGroup contentLayout = (ViewGroup) rightPanelLayout.getParent();

        mViewPager = new ViewPager(this);
        // A fixed id, so the pages restored with the activity find their container again.
        mViewPager.setId(R.id.view_pager);
        contentLayout.addView(mViewPager, contentLayout.indexOfChild(rightPanelLayout) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mTabPagerAdapter = new FamilyTabPagerAdapter(getFragmentManager(), TAB_COUNT);
        mViewPager.setAdapter(mTabPagerAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.view_tablayout);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabViews(mTabLayout, mTabBadgeViews);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                didSelectTab(position);
            }
        });

        // Tapping the tab on display again asks its lists to reload.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                EventBusUtils.pushRefreshDataRequest(EventBusUtils.REQUEST_REASON_TAB_RESELECTED);
            }
        });

        didSelectTab(mViewPager.getCurrentItem());
    }

    /**
     * The tab left behind is cleaned up (the journals tab goes back to its children list), and the
     * new tab refreshes once its page exists.
     */
    private void didSelectTab(final int position) {
        if (position == mSelectedTabPosition) {
            return;
        }

        Fragment previousFragment = getTabFragment(mSelectedTabPosition);
        if (previousFragment instanceof BaseFragment && previousFragment.getView() != null) {
            ((BaseFragment) previousFragment).cleanUp();
        }

        mSelectedTabPosition = position;
        mTabPagerAdapter.updateTabbedPrimaryFragment(position);

        refreshCenterTitleText();
        // A journals level left in back mode gives the toolbar its profile button again.
        if (getLeftToolbarButtonMode() != ToolbarLeftButtonMode.PROFILE_BUTTON) {
            updateToolbarLeftButtonContent();
        }

        // A page that is not created yet gets its fragment in the next layout pass, so the content
        // is refreshed after it.
        mViewPager.post(() -> {
            if (mSelectedTabPosition == position) {
                Fragment fragment = getTabFragment(position);
                if (fragment instanceof BaseFragment && fragment.getView() != null) {
                    ((BaseFragment) fragment).refreshContent();
                }
            }
        });
    }

    /**
     * The fragment shown for a tab, or null when it has none yet. The pager adapter hands back the
     * fragment it holds for a page that is already instantiated.
     */
    private Fragment getTabFragment(int position) {
        if (position < 0 || position >= mTabPagerAdapter.getCount() || mViewPager.getChildCount() == 0) {
            return null;
        }
        return (Fragment) mTabPagerAdapter.instantiateItem(mViewPager, position);
    }

    private void setTabBadgeCount(int position, int count) {
        BadgeView badgeView = mTabBadgeViews.get(position);
        if (badgeView == null) {
            return;
        }

        if (count > 0) {
            badgeView.setText(String.valueOf(count));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /*
    ==================================================================
    ======================== INTENT EXTRAS ===========================
    ==================================================================
    */

    /**
     * Links to the inbox (a conversation, or the notifications) open the inbox tab, whose fragment
     * reads the conversation id or the notifications toggle from this intent. A student activity
     * link opens the activity or the child's response.
     */
    private void handleIntentExtras() {
        Intent intent = getIntent();
        Session session = Session.getInstance();

        if (session.getMenuType() == Session.MenuType.ACTIVITY_CENTER) {
            // Shown once; the next start goes back to the home tab.
            session.setMenuType(session.getDefaultMenuType(), false);
            intent.putExtra(DeepLinkingController.BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS, true);
            mViewPager.setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), false);
        } else if (FamilyInboxFilterFragment.class.getSimpleName().equals(intent.getStringExtra(DeepLinkingController.BUNDLE_KEY_FRAGMENT))) {
            mViewPager.setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), false);
        }

        PromptStudentLinkInfoResponse linkInfo =
                (PromptStudentLinkInfoResponse) intent.getSerializableExtra(DeepLinkingController.BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO);
        if (linkInfo != null) {
            // Handled once, so a recreated screen does not open it again.
            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO);
            openStudentActivityLink(linkInfo);
        }
    }

    /**
     * Families only view the activity and the response.
     */
    private void openStudentActivityLink(PromptStudentLinkInfoResponse linkInfo) {
        switch (linkInfo.getActionType()) {
            case OpenPromptDetails: {
                Intent intent = new Intent(this, PromptDetailsActivity.class);
                intent.putExtra(PromptDetailsActivity.PROMPT_ID_KEY, linkInfo.promptId);
                intent.putExtra(PromptDetailsActivity.PROMPT_VIEW_MODE_KEY, PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY);
                intent.putExtra(PromptDetailsActivity.PROMPT_SHOW_RESPONSES_KEY, false);
                startActivity(intent);
                break;
            }
            case OpenPromptResponse: {
                Intent intent = new Intent(this, ItemActivity.class);
                intent.putExtra("ITEM_ID_KEY", linkInfo.responseItemId);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /*
    ==================================================================
    ====================== FAMILY MAIN VIEW ==========================
    ==================================================================
    */

    @Override
    public void handleFloatingNotificationButtonClick() {
        mViewPager.setCurrentItem(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), true);
    }

    @Override
    public void displayUnreadInboxTabBadge(int unreadMessageCount) {
        setTabBadgeCount(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), unreadMessageCount);
    }

    @Override
    public void hideInboxTabBadge() {
        setTabBadgeCount(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue(), 0);
    }

    @Override
    public void displayHomeTabBadge(int homeTabBadgeCount) {
        setTabBadgeCount(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue(), homeTabBadgeCount);
    }

    @Override
    public void hideHomeTabBadge() {
        setTabBadgeCount(FamilyTabPagerAdapter.AdapterFragment.HOME.getValue(), 0);
    }

    /**
     * The banner leads to the inbox tab.
     */
    @Override
    public void displayUnreadMessagesBanner(int unreadMessagesCount) {
        String message = StringUtils.getString(unreadMessagesCount, "%d unread message", "%d unread messages");
        if (mUnreadMessagesBanner == null) {
            mUnreadMessagesBanner = Snackbar.make(mViewPager, message, Snackbar.LENGTH_INDEFINITE);
            mUnreadMessagesBanner.setAction(R.string.tab_title_inbox, v -> handleFloatingNotificationButtonClick());
        } else {
            mUnreadMessagesBanner.setText(message);
        }
        mUnreadMessagesBanner.show();
    }

    @Override
    public void dismissUnreadMessagesBanner() {
        if (mUnreadMessagesBanner != null) {
            mUnreadMessagesBanner.dismiss();
        }
    }

    /**
     * The toolbar shows the merged account data. A toolbar in back mode (inside the journals) is
     * left as it is.
     */
    @Override
    public void updateUiOnFetchDashboardInfoSuccess() {
        if (getLeftToolbarButtonMode() == ToolbarLeftButtonMode.PROFILE_BUTTON) {
            updateToolbarLeftButtonContent();
        }
    }

    @Override
    public void updateUiOnFetchDashboardInfoFailure(NetworkAdaptor.Error error) {
        Log.d(LOG_TAG, "failed to fetch dashboard info");
        DialogUtils.showApiError(this, error);
    }

    @Override
    public int getSelectedTabPosition() {
        return mTabLayout.getSelectedTabPosition();
    }

    /*
    ==================================================================
    ========================= WALKTHROUGH ============================
    ==================================================================
    */

    @Override
    public void displayWalkthrough(Walkthrough.WalkthroughType type) {
        WalkthroughDialogFragment.newInstance(type).show(getFragmentManager(), WALKTHROUGH_DIALOG_TAG);
    }

    @Override
    public void onDismissWalkthrough() {
        mWalkthrough.saveHasSeenWalkthrough();
        mWalkthrough.onWalkthroughDismissed();
    }

    /*
    ==================================================================
    ============================ EVENTS ==============================
    ==================================================================
    */

    @Subscribe
    public void handleSessionDidExpireEvent(Session.SessionDidExpireEvent event) {
        Toast.makeText(this, event.error.getErrorMessage(), Toast.LENGTH_LONG).show();
        // Back to the welcome screen, closing what is above it.
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /*
    ==================================================================
    ======================= RATING AND VERSION =======================
    ==================================================================
    */

    /**
     * Parents are asked for a rating once the app has been installed for 10 days and launched 10
     * times, and again a day after "later".
     */
    private void promptRatingIfNecessary() {
        AppRate.with(this)
                .setInstallDays(10)
                .setLaunchTimes(10)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setTitle(R.string.rating_dialog_title)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

}
