package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.common.eventbus.Subscribe;
import com.readystatesoftware.viewbadger.BadgeView;

import hotchemi.android.rate.AppRate;


import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.InviteParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.NoClassesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.RightOverlayPanelFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AddStudentsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * The class home of teachers, students and class devices. The tabs of ClassTabPagerAdapter are
 * kept in step with the session's menu type: picking a tab sets the menu type, and a menu type
 * set elsewhere (drawer, links, the calendar switcher) selects its tab.
 * <p>
 * In the bottom tab layout the tabs page in a ViewPager above the bottom tab bar. In the right
 * panel layout (tablets) the tab fragments are swapped in a content container under the
 * RightOverlayPanelFragment, whose tab bar and filters float over the right edge.
 * </p>
 */
public class ClassMainActivity extends ClassDrawerActivity implements RightOverlayPanelFragment.RightOverlayPanelCallback {

    private static final String LOG_TAG = "ClassMainActivity";
    private static final String RIGHT_OVERLAY_PANEL_FRAGMENT_TAG = "RightOverlayPanelFragment";

    /**
     * Width of the right overlay panel, and the part of it that stays on screen while it peeks.
     */
    private static final int RIGHT_OVERLAY_PANEL_WIDTH_DP = 320;
    private static final int RIGHT_OVERLAY_PANEL_PEEK_WIDTH_DP = 72;

    /**
     * Request code of every activity library launch (see PromptLibraryUtils).
     */
    private static final int PROMPT_LIBRARY_REQUEST_CODE = 157;
    /**
     * Request code the class drawer uses for joining a class; ClassDrawerActivity handles it.
     */
    private static final int JOIN_CLASS_REQUEST_CODE = 131;

    private ContentDisplayConfiguration mContentDisplayConfiguration;
    private ClassTabPagerAdapter mTabPagerAdapter;
    private TabLayout mTabLayout;
    /**
     * The ViewPager in the bottom tab layout, the fragment container in the right panel layout.
     */
    private View mTabContentView;
    private ViewPager mViewPager;
    private View mRightOverlayPanelContainer;
    private RightOverlayPanelFragment mRightOverlayPanelFragment;
    private TabLayout.OnTabSelectedListener mRightPanelTabSelectedListener;
    /**
     * The tab fragment last shown in the content container of the right panel layout.
     */
    private Fragment mShownTabFragment;

    /**
     * -1 until the first tab is shown.
     */
    private int mSelectedTabPosition = -1;
    private SparseArray<BadgeView> mTabBadgeViews = new SparseArray<>();


    /**
     * Width of the content that the right overlay panel leaves uncovered while it is open.
     */
    public static int getWidthWithoutRightOverlay(Activity activity) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        return screenWidth - DimensionUtils.dpToPixels(activity, RIGHT_OVERLAY_PANEL_WIDTH_DP);
    }

    /*
    ==================================================================
    ========================== LIFECYCLE =============================
    ==================================================================
    */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentDisplayConfiguration = AppUtils.isBottomTabLayout(this) ?
                ContentDisplayConfiguration.BOTTOM_TABS : ContentDisplayConfiguration.RIGHT_PANEL;
        updateLayoutWithConfiguration(mContentDisplayConfiguration);

        mTabPagerAdapter = new ClassTabPagerAdapter(getFragmentManager(), ClassTabPagerAdapter.getTabCount(), this);

        // A stored menu type without a tab in this session (UNKNOWN, or a tab the class no longer
        // shows) falls back to the journal.
        Session session = Session.getInstance();
        int tabPosition = getTabPositionForMenuType(session.getMenuType());
        if (!isMenuTypeOfTab(session.getMenuType(), tabPosition)) {
            session.setMenuType(ClassTabPagerAdapter.menuTypeForPosition(tabPosition), false);
        }

        if (mContentDisplayConfiguration == ContentDisplayConfiguration.BOTTOM_TABS) {
            setupBottomTabs(tabPosition);
        } else {
            // The tabs live in the panel, so the first tab is shown once the panel has loaded.
            setupRightOverlayPanel();
        }

        updateToolbarLeftButtonContent();
        updateToolbarRightButtons();

        handleIntentExtras();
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

        if (session.getPerson() != null) {
            Crashlytics.setUserIdentifier(session.getPerson().personId);
        }

        updateToolbarLeftButtonContent();
        updateRightOverlayPanel();
        updateTabBadges();

        versionCheck();

        // A teacher without any class is sent to the screen that creates or restores one.
        if (session.isTeacherSession() && session.getPerson().teachClassList.isEmpty()) {
            startActivity(new Intent(this, NoClassesActivity.class));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A late answer must not open a dialog over a stopped screen; onResume checks again.
        cancelVersionCheck();
    }

    @Override
    protected void onDestroy() {
        cancelVersionCheck();
        super.onDestroy();
    }

    /**
     * Back leaves the app without closing the home, as the launcher would.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Activity library results (request 157) bring a prompt that was shared to the class. Other
     * results started on this activity by a tab (for example the skills empty state) go to that
     * tab's fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PROMPT_LIBRARY_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                Prompt prompt = (Prompt) data.getSerializableExtra(PromptLibraryActivity.SHARED_PROMPT_RESULT_KEY);
                if (prompt != null) {
                    didSharePromptFromLibrary(prompt);
                }
            }
        } else if (requestCode != JOIN_CLASS_REQUEST_CODE) {
            Fragment fragment = getTabFragment(mSelectedTabPosition);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /*
    ==================================================================
    ====================== TOOLBAR BASE ACTIVITY =====================
    ==================================================================
    */

    /**
     * The class name. The inbox tab puts its own title while it is shown.
     */
    @Override
    protected String getToolbarCenterTitle() {
        return Session.getInstance().getClassObject().name;
    }

    @Override
    protected void setThemeToUi() {
        super.setThemeToUi();
        if (mRightOverlayPanelFragment != null) {
            mRightOverlayPanelFragment.setThemeToUi();
        }
    }

    /*
    ==================================================================
    ============================= TABS ===============================
    ==================================================================
    */

    /**
     * The ViewPager goes where the right panel layout would be, above the bottom tab bar.
     */
    private void setupBottomTabs(int tabPosition) {
        View rightPanelLayout = findViewById(R.id.right_panel_layout_view_pager);
        ViewGroup contentLayout = (ViewGroup) rightPanelLayout.getParent();

        mViewPager = new ViewPager(this);
        // A fixed id, so the pages restored with the activity find their container again.
        mViewPager.setId(R.id.view_pager);
        contentLayout.addView(mViewPager, contentLayout.indexOfChild(rightPanelLayout) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mTabContentView = mViewPager;

        mViewPager.setAdapter(mTabPagerAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.view_tablayout);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabViews();

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                didSelectTab(position);
            }
        });

        mViewPager.setCurrentItem(tabPosition, false);
        didSelectTab(tabPosition);
    }

    /**
     * The content container fills the right panel layout and the panel lies over its right edge.
     * A panel restored by the system has lost its callback, so a new one always replaces it.
     */
    private void setupRightOverlayPanel() {
        FrameLayout rightPanelLayout = (FrameLayout) findViewById(R.id.right_panel_layout_view_pager);

        FrameLayout contentContainer = new FrameLayout(this);
        contentContainer.setId(R.id.navigation_container);
        rightPanelLayout.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabContentView = contentContainer;

        FrameLayout panelContainer = new FrameLayout(this);
        panelContainer.setId(R.id.right_container_view);
        rightPanelLayout.addView(panelContainer, new FrameLayout.LayoutParams(
                DimensionUtils.dpToPixels(this, RIGHT_OVERLAY_PANEL_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        mRightOverlayPanelContainer = panelContainer;

        mRightOverlayPanelFragment = RightOverlayPanelFragment.newInstance(this);
        getFragmentManager().beginTransaction()
                .replace(R.id.right_container_view, mRightOverlayPanelFragment, RIGHT_OVERLAY_PANEL_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Builds the panel's tabs from the adapter and shows the current one. The listener is taken off
     * while the tabs are rebuilt, since adding the first tab selects it.
     */
    private void populateRightPanelTabs() {
        if (mRightPanelTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mRightPanelTabSelectedListener);
        }

        mTabLayout.removeAllTabs();
        for (int i = 0; i < mTabPagerAdapter.getCount(); i++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(mTabPagerAdapter.getPageTitle(i)), false);
        }
        setupTabViews();

        int tabPosition = getTabPositionForMenuType(Session.getInstance().getMenuType());
        mTabLayout.getTabAt(tabPosition).select();

        mRightPanelTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                didSelectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        mTabLayout.addOnTabSelectedListener(mRightPanelTabSelectedListener);

        didSelectTab(tabPosition);
    }

    /**
     * Each tab gets a title and a badge; the counts are shown at once.
     */
    private void setupTabViews() {
        setupTabViews(mTabLayout, mTabBadgeViews);
        updateTabBadges();
    }

    /**
     * A new adapter is needed when the number of tabs changed, for example after switching to a
     * class whose blog is on or off.
     */
    private void reloadTabsIfNeeded() {
        int tabCount = ClassTabPagerAdapter.getTabCount();
        if (tabCount == mTabPagerAdapter.getCount()) {
            return;
        }

        BaseFragment selectedFragment = getTabBaseFragment(mSelectedTabPosition);
        if (selectedFragment != null) {
            selectedFragment.cleanUp();
        }
        mSelectedTabPosition = -1;

        mTabPagerAdapter = new ClassTabPagerAdapter(getFragmentManager(), tabCount, this);
        int tabPosition = getTabPositionForMenuType(Session.getInstance().getMenuType());

        if (mContentDisplayConfiguration == ContentDisplayConfiguration.BOTTOM_TABS) {
            // The tab layout rebuilds its tabs from the new adapter.
            mViewPager.setAdapter(mTabPagerAdapter);
            setupTabViews();
            mViewPager.setCurrentItem(tabPosition, false);
            didSelectTab(tabPosition);
        } else if (mTabLayout != null) {
            populateRightPanelTabs();
        }
    }

    /**
     * Called for every tab shown, picked by the user or selected for a menu type. The tab left
     * behind is cleaned up before the menu type changes, so its feed no longer reacts to the
     * filter changes of the new tab.
     */
    private void didSelectTab(final int position) {
        if (position == mSelectedTabPosition) {
            return;
        }

        BaseFragment previousFragment = getTabBaseFragment(mSelectedTabPosition);
        if (previousFragment != null && previousFragment.getView() != null) {
            previousFragment.cleanUp();
        }

        mSelectedTabPosition = position;
        mTabPagerAdapter.updateTabbedPrimaryFragment(position);

        Session session = Session.getInstance();
        if (!isMenuTypeOfTab(session.getMenuType(), position)) {
            ClassTabPagerAdapter.dispatchTabMenuChangedNotification(position);
        }

        if (mContentDisplayConfiguration == ContentDisplayConfiguration.RIGHT_PANEL) {
            showRightPanelTabFragment(position);
        }

        refreshCenterTitleText();

        // A page that is not created yet gets its fragment in the next layout pass, so the content
        // is refreshed after it.
        mTabContentView.post(() -> {
            if (mSelectedTabPosition == position) {
                BaseFragment fragment = getTabBaseFragment(position);
                if (fragment != null && fragment.getView() != null) {
                    fragment.refreshContent();
                }
            }
        });
    }

    /**
     * The other tabs' fragments are hidden, not removed, and each is kept under the tag of its
     * AdapterFragment (the inbox filter of the panel finds the shared inbox by it).
     */
    private void showRightPanelTabFragment(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        for (int i = 0; i < mTabPagerAdapter.getCount(); i++) {
            if (i != position) {
                Fragment otherFragment = fragmentManager.findFragmentByTag(ClassTabPagerAdapter.getAdapterFragment(i).getTag());
                if (otherFragment != null && !otherFragment.isHidden()) {
                    transaction.hide(otherFragment);
                }
            }
        }

        String tag = ClassTabPagerAdapter.getAdapterFragment(position).getTag();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = mTabPagerAdapter.getItem(position);
            transaction.add(R.id.navigation_container, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        // The fragment shown before may belong to a tab the class no longer has.
        if (mShownTabFragment != null && mShownTabFragment != fragment && !mShownTabFragment.isHidden()) {
            transaction.hide(mShownTabFragment);
        }
        mShownTabFragment = fragment;

        // Tab changes can follow events that arrive after the state was saved.
        transaction.commitAllowingStateLoss();
    }

    private void selectTab(int position) {
        if (mContentDisplayConfiguration == ContentDisplayConfiguration.BOTTOM_TABS) {
            mViewPager.setCurrentItem(position, true);
        } else if (mTabLayout != null && mTabLayout.getTabAt(position) != null) {
            mTabLayout.getTabAt(position).select();
        }
    }

    /**
     * The fragment shown for a tab, or null when it has none yet. The pager adapter hands back the
     * fragment it holds for a page that is already instantiated.
     */
    private Fragment getTabFragment(int position) {
        if (position < 0 || position >= mTabPagerAdapter.getCount()) {
            return null;
        }

        if (mContentDisplayConfiguration == ContentDisplayConfiguration.BOTTOM_TABS) {
            if (mViewPager.getChildCount() == 0) {
                return null;
            }
            return (Fragment) mTabPagerAdapter.instantiateItem(mViewPager, position);
        } else {
            return getFragmentManager().findFragmentByTag(ClassTabPagerAdapter.getAdapterFragment(position).getTag());
        }
    }

    private BaseFragment getTabBaseFragment(int position) {
        Fragment fragment = getTabFragment(position);
        return (fragment instanceof BaseFragment) ? (BaseFragment) fragment : null;
    }

    /**
     * UNAPPROVED_ITEMS and the other menu types without a tab of their own belong to the journal.
     */
    private int getTabPositionForMenuType(Session.MenuType menuType) {
        int position = ClassTabPagerAdapter.getJournalTabIndex();
        if (ClassTabPagerAdapter.isTabMenuType(menuType)) {
            int tabPosition = ClassTabPagerAdapter.tabPositionForMenuType(menuType);
            // A hidden tab (skills for students, a blog that is off) gives -1.
            if (tabPosition >= 0 && tabPosition < mTabPagerAdapter.getCount()) {
                position = tabPosition;
            }
        }
        return position;
    }

    private boolean isMenuTypeOfTab(Session.MenuType menuType, int position) {
        if (menuType == Session.MenuType.UNAPPROVED_ITEMS) {
            return position == ClassTabPagerAdapter.getJournalTabIndex();
        }
        return ClassTabPagerAdapter.isTabMenuType(menuType) && ClassTabPagerAdapter.tabPositionForMenuType(menuType) == position;
    }

    /**
     * The inbox tab shows unread messages plus unseen notifications of the current class; for
     * students the activities tab shows the activities waiting for a response.
     */
    private void updateTabBadges() {
        String classId = Session.getInstance().getClassObject().classId;
        ClassNotificationCountManager countManager = ClassNotificationCountManager.getInstance();

        setTabBadgeCount(ClassTabPagerAdapter.getInboxTabIndex(), countManager.getBadgeCountForInboxTab(classId));
        if (!Session.getInstance().isTeacherSession()) {
            setTabBadgeCount(ClassTabPagerAdapter.getPromptsTabIndex(), countManager.badgeCountForAwaitingResponsePrompt(classId));
        }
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
    ========================= TOOLBAR BUTTONS ========================
    ==================================================================
    */

    /**
     * The add (+) button for everyone; on phones teachers also get the settings button, which on
     * tablets sits in the right panel.
     */
    private void updateToolbarRightButtons() {
        List<RightToolbarButtonHolder> holders = new ArrayList<>();
        int tintColor = RightToolbarButtonHolder.getDefaultTextColor(this);

        if (Session.getInstance().isTeacherSession() && mContentDisplayConfiguration == ContentDisplayConfiguration.BOTTOM_TABS) {
            Drawable settingsDrawable = ContextCompat.getDrawable(this, R.drawable.ic_wrench).mutate();
            holders.add(new RightToolbarButtonHolder(settingsDrawable, null, tintColor,
                    v -> startActivity(new Intent(this, TeacherMenuMobileSettingsActivity.class))));
        }

        Drawable addDrawable = ContextCompat.getDrawable(this, R.drawable.ic_add_linear).mutate();
        holders.add(new RightToolbarButtonHolder(addDrawable, null, tintColor,
                v -> startActivity(new Intent(this, AddItemsActivity.class))));

        setToolbarRightButtonsWithHolders(holders);
    }

    /*
    ==================================================================
    ============================ PANEL ===============================
    ==================================================================
    */

    /**
     * Does nothing on phones, and before the panel's views exist.
     */
    private void updateRightOverlayPanel() {
        if (mRightOverlayPanelFragment != null && mRightOverlayPanelFragment.getView() != null) {
            mRightOverlayPanelFragment.updateViewWithSession();
        }
    }

    /**
     * Open puts the panel fully on screen; otherwise only its peek width stays visible.
     */
    private void animateRightOverlayPanel(boolean shouldExpand, Runnable completion) {
        float translationX = shouldExpand ? 0 :
                DimensionUtils.dpToPixels(this, RIGHT_OVERLAY_PANEL_WIDTH_DP - RIGHT_OVERLAY_PANEL_PEEK_WIDTH_DP);
        mRightOverlayPanelContainer.animate()
                .translationX(translationX)
                .withEndAction(completion)
                .start();
    }

    @Override
    public void onPeekPress(Runnable completion) {
        animateRightOverlayPanel(true, completion);
    }

    @Override
    public void onShowButton(boolean shouldExpand, Runnable completion) {
        animateRightOverlayPanel(shouldExpand, completion);
    }

    @Override
    public void onSelectSettingsButton() {
        startActivity(new Intent(this, ClassSettingsActivity.class));
    }

    /**
     * The class icon opens the class list of the drawer.
     */
    @Override
    public void onSelectIconButton() {
        onClick(mRightOverlayPanelContainer);
    }

    @Override
    public void onCompleteLoad(RightOverlayPanelFragment fragment) {
        mRightOverlayPanelFragment = fragment;
        mTabLayout = (TabLayout) fragment.getView().findViewById(R.id.tablayout);
        populateRightPanelTabs();

        fragment.setShowButtonHidden(false);
        fragment.updateViewWithSession();
    }

    @Override
    public void onConnectedBlogsButton() {
        BlogController.showConnectedBlogDialog(Session.getInstance().getClassObject(), this);
    }

    @Override
    public void onClassCodeButton() {
        startActivity(AddStudentsUtils.getAddStudentsIntentForCurrentClass(this));
    }

    /**
     * Families are invited directly when the class has family access; otherwise the screen that
     * explains and turns on family access opens first.
     */
    @Override
    public void onInviteFamiliesButton() {
        if (Session.getInstance().getClassObject().enableParentAccess) {
            startActivity(new Intent(this, InviteParentsActivity.class));
        } else {
            startActivity(new Intent(this, ParentAccessInfoActivity.class));
        }
    }

    @Override
    public void onAddSkillsButton() {
        startActivity(new Intent(this, ManageSkillsActivity.class));
    }

    /*
    ==================================================================
    ======================== INTENT EXTRAS ===========================
    ==================================================================
    */

    /**
     * Extras from links and QR codes. Each is removed once handled, so a recreated screen does not
     * act on it again.
     */
    private void handleIntentExtras() {
        Intent intent = getIntent();

        if (intent.getBooleanExtra(DeepLinkingController.BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, false)) {
            PromptShareToken shareToken = (PromptShareToken) intent.getSerializableExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_SHARE_TOKEN);
            String authorProfileId = intent.getStringExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE);
            String collectionId = intent.getStringExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION);

            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY);
            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_SHARE_TOKEN);
            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE);
            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION);

            if (shareToken != null) {
                PromptLibraryUtils.startPromptLibraryActivityShowingPromptPreview(this, shareToken);
            } else if (authorProfileId != null) {
                PromptLibraryUtils.startPromptLibraryActivityShowingPublicProfile(this, authorProfileId);
            } else if (collectionId != null) {
                PromptLibraryUtils.startPromptLibraryActivityShowingCollection(this, collectionId);
            } else {
                PromptLibraryUtils.startPromptLibraryActivity(this);
            }
        }

        PromptStudentLinkInfoResponse linkInfo =
                (PromptStudentLinkInfoResponse) intent.getSerializableExtra(DeepLinkingController.BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO);
        if (linkInfo != null) {
            intent.removeExtra(DeepLinkingController.BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO);
            openStudentActivityLink(linkInfo);
        }
    }

    /**
     * A student activity link may point into another of the user's classes, which then becomes
     * the current class. The activity opens in the activities tab, with its details or with the
     * student's response.
     */
    private void openStudentActivityLink(PromptStudentLinkInfoResponse linkInfo) {
        Session session = Session.getInstance();
        MCClass classObject = session.getClassObject();
        if (linkInfo.classId != null && !linkInfo.classId.equals(classObject.classId)) {
            Person person = session.getPerson();
            MCClass linkClass = null;
            if (session.isTeacherSession()) {
                linkClass = person.teachClassList.findObjectById(linkInfo.classId);
            } else if (session.isStudentSession()) {
                linkClass = person.attendClassList.findObjectById(linkInfo.classId);
            }
            if (linkClass != null) {
                session.getFeedFilters().reset(linkClass);
            }
        }

        if (session.getMenuType() != Session.MenuType.PROMPTS) {
            session.setMenuType(Session.MenuType.PROMPTS, true);
        }

        switch (linkInfo.getActionType()) {
            case OpenPromptDetails: {
                Intent intent = new Intent(this, PromptDetailsActivity.class);
                intent.putExtra(PromptDetailsActivity.PROMPT_ID_KEY, linkInfo.promptId);
                intent.putExtra(PromptDetailsActivity.PROMPT_VIEW_MODE_KEY, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND);
                intent.putExtra(PromptDetailsActivity.PROMPT_SHOW_RESPONSES_KEY, true);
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

    /**
     * The shared prompt is put at the top of the activities feed, under the filter of the list it
     * now belongs to.
     */
    private void didSharePromptFromLibrary(Prompt prompt) {
        Session session = Session.getInstance();
        session.setRecentlyAddedPrompt(prompt);
        if (prompt.isScheduledForLater()) {
            session.setPromptFilterType(PromptsUtils.FilterType.SCHEDULED_FOR_LATER, true);
        } else {
            session.setPromptFilterType(PromptsUtils.FilterType.SHARED_TO_CLASS, true);
        }

        if (session.getMenuType() != Session.MenuType.PROMPTS) {
            session.setMenuType(Session.MenuType.PROMPTS, true);
        }
    }

    /*
    ==================================================================
    ============================ EVENTS ==============================
    ==================================================================
    */

    /**
     * Shows the tab of the new menu type and puts the feed filters in the state that menu type
     * needs.
     */
    @Subscribe
    public void handleMenuDidChangeEvent(Session.SessionMenuViewDidChangeEvent event) {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        switch (event.toMenuType) {
            case UNAPPROVED_ITEMS:
                if (!feedFilters.isUnapprovedFeed()) {
                    feedFilters.setApprovalStatus(FeedObjectsController.FeedApprovalStatus.UNAPPROVED);
                }
                break;
            case BLOG_ITEMS:
                if (!feedFilters.isBlogFeed()) {
                    feedFilters.setClassBlogFeed();
                }
                break;
            case FEED:
                // Back from the blog, or from the calendar (which shows approved posts only).
                if (feedFilters.isBlogFeed() || event.fromMenuType == Session.MenuType.FEED_CALENDAR) {
                    feedFilters.setApprovalStatus(FeedFilters.getDefaultApprovalStatus());
                }
                break;
            case FEED_CALENDAR:
                feedFilters.setToJournalCalendarView();
                break;
            case PROMPTS_CALENDAR:
                feedFilters.setToPromptsCalendarView();
                break;
            default:
                break;
        }

        selectTab(getTabPositionForMenuType(event.toMenuType));
        updateRightOverlayPanel();
    }

    /**
     * A class change returns to the session's default menu type, and the tabs follow the new
     * class.
     */
    @Subscribe
    public void handleClassDidChangeEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        reloadTabsIfNeeded();

        Session session = Session.getInstance();
        Session.MenuType defaultMenuType = session.getDefaultMenuType();
        if (session.getMenuType() != defaultMenuType) {
            session.setMenuType(defaultMenuType, true);
        }

        refreshCenterTitleText();
        updateRightOverlayPanel();
        updateTabBadges();
    }

    /**
     * Within the journal the menu type follows the approval status, without a menu change event.
     */
    @Subscribe
    public void handleApprovalStatusDidChangeEvent(FeedFilters.FeedFiltersApprovalStatusDidChangeEvent event) {
        Session session = Session.getInstance();
        Session.MenuType menuType = session.getMenuType();
        if (menuType != Session.MenuType.FEED && menuType != Session.MenuType.UNAPPROVED_ITEMS) {
            return;
        }

        FeedObjectsController.FeedApprovalStatus approvalStatus = event.getFilters().getApprovalStatus();
        if (approvalStatus == FeedObjectsController.FeedApprovalStatus.APPROVED) {
            session.setMenuType(Session.MenuType.FEED, false);
        } else if (approvalStatus == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
            session.setMenuType(Session.MenuType.UNAPPROVED_ITEMS, false);
        }
        updateRightOverlayPanel();
    }

    /**
     * After a post is added, the journal is shown.
     */
    @Subscribe
    public void handleDidAddItemEvent(FeedFilters.FeedFiltersDidAddItemEvent event) {
        Session session = Session.getInstance();
        if (session.getMenuType() != Session.MenuType.FEED) {
            session.setMenuType(Session.MenuType.FEED, true);
        }
    }

    @Subscribe
    public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        reloadTabsIfNeeded();
        refreshCenterTitleText();
        updateRightOverlayPanel();
    }

    @Override
    @Subscribe
    public void handleSessionRefresh(Session.SessionDidRefreshEvent sessionDidRefreshEvent) {
        super.handleSessionRefresh(sessionDidRefreshEvent);
        reloadTabsIfNeeded();
        refreshCenterTitleText();
        updateRightOverlayPanel();
        updateTabBadges();
    }

    @Subscribe
    public void handleInboxTabBadgeCountChangeEvent(AbstractNotificationCountManager.TotalInboxTabCountChangeEvent event) {
        setTabBadgeCount(ClassTabPagerAdapter.getInboxTabIndex(), event.getCount());
    }

    @Subscribe
    public void handlePromptsTabBadgeCountChangeEvent(ClassNotificationCountManager.AwaitingResponsePromptsTabCountChangeEvent event) {
        if (!Session.getInstance().isTeacherSession()) {
            setTabBadgeCount(ClassTabPagerAdapter.getPromptsTabIndex(), event.getCount());
        }
    }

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
     * Only teachers are asked for a rating: once the app has been installed for 10 days and
     * launched 10 times, and again a day after "later".
     */
    private void promptRatingIfNecessary() {
        if (Session.getInstance().getSessionType() == Session.SessionType.TEACHER) {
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

}
