/*
 * Runs a navigation drawer whose menu rows are built from dashboard data. The host activity must
 * implement NavigationDrawerCallbacks and call setUp before onStart, because onStart reaches
 * didLoadDashboardInfo and showProgress, which use the views setUp finds. onStart either fetches
 * with a spinner or builds the menu from cache and then fetches quietly. Subclasses supply
 * createMenuItems and fetchDashboardInfo and report back through didLoadDashboardInfo or
 * didFailToLoadDashboardInfo. The selected position and two flags survive recreation through the
 * saved-instance bundle. Event-bus handlers, registered while attached, rebuild the menu, refresh
 * the header or rows, or force a reload on the next start.
 */
package seesaw.shadowpuppet.co.seesaw.activity.drawers;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.eventbus.Subscribe;
import de.halfbit.pinnedsection.PinnedSectionListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.debug.DebugActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.HomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.FeatureButton;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.NotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    private TextView mNameTextView;
    private ImageView mProfileImageView;
    /**
     * Used for the profile photo: corners rounded with radius 10, cached in memory and on disk.
     */
    private DisplayImageOptions mProfilePicOptions = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(10))
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    private ImageView mFeatureImageView;
    /**
     * Used for the feature button image, with caching but no rounding.
     */
    private DisplayImageOptions mFeatureButtonPicOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Set to the host activity in onAttach and cleared in onDetach, which is why selectItem checks
     * it for null.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    protected PinnedSectionListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Set once didLoadDashboardInfo has chosen the default row; after that, a stored position is
     * kept whenever it is below the adapter's count.
     */
    private boolean mHasPickedDefaultPosition;

    private View mProgressView;
    /**
     * Row checked in the drawer list; saved across recreation and reset to the default when a
     * session refresh or class settings change rebuilds the menu.
     */
    protected int mCurrentSelectedPosition;

    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Raised by subclasses while dashboard info is being merged, so the session-refresh handler
     * does not rebuild the menu mid-merge; didLoadDashboardInfo rebuilds it afterwards.
     */
    protected boolean mIgnoreSessionDidRefreshEvent;
    /**
     * Once true, onStart with cached data skips the background fetch. It is not saved in the
     * bundle, so a recreated fragment fetches again.
     */
    protected boolean mHasLoadedDashboardInfoFromServer;

    /**
     * Raised by DrawerMenuShouldReloadEvent and consumed by the next onStart, which then fetches
     * with a spinner even when cached data exists.
     */
    protected boolean mForcedToReloadMenu;

    /* -----------------------------------------------------------------------------------------------------
     * Life Cycle
     * ----------------------------------------------------------------------------------------------------- */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // A null bundle means a fresh start, so the fields keep their defaults: position 0 and
        // both flags false.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt("mCurrentSelectedPosition");
            mHasPickedDefaultPosition = savedInstanceState.getBoolean("mHasPickedDefaultPosition", false);
            mForcedToReloadMenu = savedInstanceState.getBoolean("mForcedToReloadMenu", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //case 1: a reload is forced or there is no cached data, so fetch with a spinner
        if (mForcedToReloadMenu || !hasCachedMenuData()) {
            // Cleared before fetching, so one reload event forces only one spinner fetch.
            mForcedToReloadMenu = false;
            fetchDashboardInfo(true);
        }
        //case 2: the menu is loaded from the cache, then refreshed from the server once
        else {
            // The menu is built from cache at once, so the drawer is usable while the server
            // refresh runs without a spinner.
            didLoadDashboardInfo();
            if (!mHasLoadedDashboardInfoFromServer) {
                fetchDashboardInfo(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCurrentSelectedPosition", mCurrentSelectedPosition);
        outState.putBoolean("mHasPickedDefaultPosition", mHasPickedDefaultPosition);
        outState.putBoolean("mForcedToReloadMenu", mForcedToReloadMenu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /* -----------------------------------------------------------------------------------------------------
     * Cache management
     * ----------------------------------------------------------------------------------------------------- */

    //by default the cached menu data is considered valid; subclasses may override this.
    protected boolean hasCachedMenuData() {
        return true;
    }

    /**
     * Its handler only raises mForcedToReloadMenu, so the reload waits for the next onStart.
     */
    public static class DrawerMenuShouldReloadEvent { }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId    The android:id of this fragment in its activity's layout.
     * @param drawerLayout  The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        // These views are looked up in the activity's hierarchy, not in this fragment's root, so
        // setUp only works once the activity's layout contains them.
        mDrawerListView = (PinnedSectionListView)getActivity().findViewById(R.id.navigation_drawer_list_view);
        mDrawerListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                    selectItem(p, true);
                }
            }
        );

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mProgressView = getActivity().findViewById(R.id.navigation_progress);

        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        //pull to refresh
        mPtrFrameLayout = (PtrFrameLayout) (getActivity().findViewById(R.id.drawer_material_style_ptr_frame));

        {
            // A pull fetches without the spinner, since the pull indicator shows progress; the
            // load and failure paths both call refreshComplete to end it.
            PullToRefreshFragmentUtils.setup(getActivity(), mDrawerListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
                @Override
                public Void apply(PtrFrameLayout input) {
                    fetchDashboardInfo(false);
                    return null;
                }
            });
        }

        //drawer state callbacks
        {
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) { }

                @Override
                public void onDrawerOpened(View view) {
                    // getActivity returns null after detach, hence the check. Invalidating the
                    // options menu reruns onCreateOptionsMenu, which inflates the drawer menu only
                    // while the drawer is open.
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    if (homeActivity != null) {
                        homeActivity.invalidateOptionsMenu();
                        homeActivity.configureActionBar();
                    }
                }

                @Override
                public void onDrawerClosed(View view) {
                    HomeActivity homeActivity = (HomeActivity) getActivity();
                    if (homeActivity != null) {
                        homeActivity.invalidateOptionsMenu();
                        homeActivity.configureActionBar();
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    NavigationDrawerFragment.this.onDrawerStateChanged();
                }
            });
        }
    }

    /**
     * Empty hook that subclasses can override; it runs on every drawer state change.
     */
    protected void onDrawerStateChanged() {

    }

    protected void configureHeaderView() {
        // With no person in the session, the header falls back to the class-account icon and
        // label.
        Person person = Session.getInstance().getPerson();
        if (person != null) {
            mNameTextView.setText(person.getDisplayName());
            // The default icon shows while the photo loads. Any pending load for this view is
            // cancelled first, so an older request does not finish over the new one.
            mProfileImageView.setImageResource(R.drawable.menu_default_icon);
            ImageLoader.getInstance().cancelDisplayTask(mProfileImageView);
            ImageLoader.getInstance().displayImage(person.profilePhotoUrl, mProfileImageView, mProfilePicOptions);
        }
        else {
            mProfileImageView.setImageResource(R.drawable.everyone_icon);
            mNameTextView.setText("Class Account");
        }

        // The button is shown only when the session has a feature button that the client supports.
        FeatureButton featureButton = Session.getInstance().getFeatureButton();
        if (featureButton != null && featureButton.isSupportedOnClient()) {
            mFeatureImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().cancelDisplayTask(mFeatureImageView);
            ImageLoader.getInstance().displayImage(featureButton.imageUrl, mFeatureImageView, mFeatureButtonPicOptions);
        }
        else {
            // The feature button is shown again when a later header setup finds a supported one.
            mFeatureImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Holding a touch on the profile image for six seconds opens the debug activity.
     */
    private void setupDebugShortcut() {
        // The Handler is created on the thread that runs this setup, onCreateView here, so the
        // delayed launch runs on that thread.
        final Handler handler = new Handler();
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), DebugActivity.class);
                startActivity(intent);
            }
        };

        mProfileImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press schedules the launch 6000 ms later, and release or cancel removes it, so
                // lifting the finger sooner launches nothing. Returning true consumes every touch
                // on the image.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        handler.postDelayed(run, 6000);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(run);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(run);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mProfileImageView = (ImageView) (rootView.findViewById(R.id.drawer_header_icon));
        mNameTextView = (TextView) (rootView.findViewById(R.id.drawer_header_subtitle));
        mFeatureImageView = (ImageView) rootView.findViewById(R.id.feature_button);

        // The header is configured here once and again whenever account settings change.
        configureHeaderView();
        setupDebugShortcut();

        View footerWrapper = rootView.findViewById(R.id.footer_button_wrapper);
        // The footer buttons are visible only in teacher sessions.
        if (Session.getInstance().isTeacherSession()) {
            footerWrapper.setVisibility(View.VISIBLE);
        }
        else {
            footerWrapper.setVisibility(View.GONE);
        }

        return rootView;
    }

    protected PinnedSectionListView getListView() {
        return mDrawerListView;
    }

    public int getSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    /**
     * Records the position, checks the row, closes the drawer, optionally notifies the host, then
     * synchronizes the session. didLoadDashboardInfo passes false, so choosing the default row
     * does not make the host navigate.
     */
    protected void selectItem(int position, boolean triggerCallbacks) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null && triggerCallbacks) {
	        mCallbacks.onNavigationDrawerItemSelected(position);
        }
	    Session.getInstance().synchronize();
    }

    /**
     * The base versions throw; onStart, the pull-to-refresh callback and the event handlers call
     * these, so every subclass has to override both.
     */
    protected void createMenuItems() {
        throw new RuntimeException();
    }

    protected void fetchDashboardInfo(boolean showSpinner) {
        throw new RuntimeException();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
	        // The cast fails for a host without the callbacks interface; the rethrow keeps the
	        // type but gives a clear message.
	        mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        // Registration is paired with unregister in onDetach, so events reach the fragment only
        // while it is attached.
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The drawer menu is added only while the drawer is open; otherwise the activity's own
        // menu items stand alone.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.drawer, menu);
            showGlobalContextActionBar();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean isDrawerOpen() {
	    // Returns false before setUp has supplied the layout.
	    return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }

        // The stored row is re-checked and scrolled into view on every open, so the current choice
        // is visible.
        getListView().setItemChecked(mCurrentSelectedPosition, true);
        scrollToIndex(mCurrentSelectedPosition);
    }

    public void closeDrawer() {
        if (mDrawerLayout == null) {
            return;
        }

        // Closing is skipped when the drawer is already closed.
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void showGlobalContextActionBar() {
        // Uses the framework ActionBar of the host activity, setting standard navigation mode
        // while the drawer shows.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    protected void didLoadDashboardInfo() {

        // The menu is rebuilt first, so the adapter count checked next reflects the new data.
        createMenuItems();

        //keep a position that was already picked if it still fits the menu; otherwise pick the default one
        if (mHasPickedDefaultPosition && mCurrentSelectedPosition < mDrawerListView.getAdapter().getCount()) {
            if (mDrawerListView != null) {
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
            }
        }
        else {
            // Reached on the first load or when the kept position no longer fits. For example,
            // position 5 with only 4 rows picks the default, which is selected without callbacks:
            // the drawer closes but the host does not navigate.
            mHasPickedDefaultPosition = true;
            mCurrentSelectedPosition = getDefaultSelectedPosition();
            selectItem(mCurrentSelectedPosition, false);
        }

        scrollToIndex(mCurrentSelectedPosition);
        // Ends the pull indicator and hides the spinner, whichever of them started this load.
        mPtrFrameLayout.refreshComplete();
        showProgress(false);
    }

    protected void didFailToLoadDashboardInfo(NetworkAdaptor.Error error) {
        // Shows the API error, ends the pull indicator and hides the spinner so a pull can retry.
        DialogUtils.showApiError(getActivity(), error);
        mPtrFrameLayout.refreshComplete();
        showProgress(false);
    }

    /**
     * The base default is the first row; subclasses derive it from session state.
     */
    protected int getDefaultSelectedPosition() {
        return 0;
    }

    protected void showProgress(boolean show) {
        // The spinner and the list frame are never visible together.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mPtrFrameLayout.setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    protected void scrollToIndex(int row) {
        ListView listView = getListView();
        if (listView != null) {
            // setSelection jumps without animation; subclasses can override scrollToIndex to
            // animate.
            getListView().setSelection(row);
        }
    }

    /* -----------------------------------------------------------------------------------------------------
     * Event Listeners
     * ----------------------------------------------------------------------------------------------------- */

    @Subscribe
    public void handleEvent(Session.SessionDidRefreshEvent event) {
        // Skipped while a merge is in progress. Otherwise the menu is rebuilt and the position
        // reset, but the row is not re-checked here.
        if (!mIgnoreSessionDidRefreshEvent) {
            createMenuItems();
            mCurrentSelectedPosition = getDefaultSelectedPosition();
        }
    }

    @Subscribe
    public void handleEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        // Unlike the session-refresh handler, this one rebuilds even during a merge.
        createMenuItems();
        mCurrentSelectedPosition = getDefaultSelectedPosition();
    }

    @Subscribe
    public void handleEvent(DrawerMenuShouldReloadEvent event) {
        // Only raises the flag, so nothing reloads until the next onStart.
        mForcedToReloadMenu = true;
    }

    @Subscribe
    public void handleAccountInfoDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent event) {
        configureHeaderView();
    }

    @Subscribe
    public void handleBadgeEvent(NotificationCountManager.NotificationCountManagerDidRefreshEvent event) {
        // The list may hold the adapter directly or wrapped in a HeaderViewListAdapter once header
        // or footer views are added, so both the wrapper and the wrapped adapter are notified to
        // redraw rows.
        ListAdapter listAdapter = mDrawerListView.getAdapter();
        if (listAdapter != null) {

            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter)listAdapter).notifyDataSetChanged();
            }

            if (listAdapter instanceof HeaderViewListAdapter) {
                ListAdapter wrappedAdaptor = ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();

                if (wrappedAdaptor instanceof BaseAdapter) {
                    ((BaseAdapter)wrappedAdaptor).notifyDataSetChanged();
                }
            }
        }
    }
}
