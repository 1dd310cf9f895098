/*
 * Swaps a single child fragment inside R.id.fragment_container between a home items list and a
 * calendar, driven by a ViewMode. onCreate takes the mode from saved state, or defaults it to
 * FEED_ITEMS, and onCreateView applies it. refreshContent changes it through the session's menu
 * type, and mode switcher events from the event bus change it directly. For non-parent sessions,
 * those events also move the menu type between its plain and calendar variants. The mode survives
 * recreation, and the child restored by the child fragment manager is re-adopted rather than added
 * again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Container fragment for {@link HomeItemsFragment} and {@link CalendarFragment}.
 */

public class FeedItemsAndCalendarContainerFragment extends BaseFragment implements
        HomeItemsFragment.HomeItemsFragmentCallback {

    // Constants
    private static final String VIEW_MODE_KEY = "viewModeKey";

    /**
     * UNKNOWN matches no case in setViewMode, so it leaves the current child in place and commits
     * an empty transaction.
     */
    public enum ViewMode {
        FEED_ITEMS,
        CALENDAR,
        UNKNOWN
    }

    /**
     * Saved in onSaveInstanceState and read back in onCreate.
     */
    private ViewMode mViewMode;

    // Subfragments
    private HomeItemsFragment mHomeItemsFragment;
    /**
     * After setViewMode runs with FEED_ITEMS or CALENDAR, exactly one of these two fields is
     * non-null, matching the fragment in the container.
     */
    private CalendarFragment mCalendarFragment;

    // Constructor
    public FeedItemsAndCalendarContainerFragment() {
    }

    public static FeedItemsAndCalendarContainerFragment newInstance() {
        FeedItemsAndCalendarContainerFragment feedItemsAndCalendarContainerFragment = new FeedItemsAndCalendarContainerFragment();
        return feedItemsAndCalendarContainerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the child fragment manager has already restored the child, so it is
        // found by container id instead of created again. Only the field matching its type is set.
        if (savedInstanceState != null) {
            mViewMode = (ViewMode) savedInstanceState.getSerializable(VIEW_MODE_KEY);
            Fragment child = getChildFragmentManager().findFragmentById(R.id.fragment_container);
            if (child instanceof HomeItemsFragment) {
                mHomeItemsFragment = (HomeItemsFragment) child;
            } else if (child instanceof CalendarFragment) {
                mCalendarFragment = (CalendarFragment) child;
            }
        } else {
            mViewMode = ViewMode.FEED_ITEMS;
        }

        // Pairs with safeEventBusUnregister in onDestroy.
        safeEventBusRegister();

        // Parent sessions get the BACK left toolbar button mode.
        if (Session.getInstance().isParentSession()) {
            setLeftToolbarButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode.BACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feed_items_calendar_container, container, false);

        // Runs on every view creation. If a matching items child already exists it is only
        // refreshed; an existing calendar is left as is.
        setViewMode(mViewMode);

        return view;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        // Maps the current menu type to a mode; for example, BLOG_ITEMS shows feed items and
        // PROMPTS_CALENDAR shows the calendar.
        updateWithMenuType(Session.getInstance().getMenuType());
    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // setViewMode never leaves both children set, so the else-if covers the one that exists.
        // The items fragment also runs its own cleanUp before removal.
        if (mHomeItemsFragment != null) {
            mHomeItemsFragment.cleanUp();
            ft.remove(mHomeItemsFragment);
            mHomeItemsFragment = null;
        } else if (mCalendarFragment != null) {
            ft.remove(mCalendarFragment);
            mCalendarFragment = null;
        }

        ft.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(VIEW_MODE_KEY, mViewMode);
    }

    @Override
    public void onDestroy() {

        safeEventBusUnregister();

        super.onDestroy();
    }

    /**
     * Function responsible for changing the view mode.
     *
     * @param viewMode New view mode we want to display.
     */
    private void setViewMode(final ViewMode viewMode) {

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Each case removes the other child before adding its own, so the container never holds
        // both.
        switch(viewMode) {
            case FEED_ITEMS:
                if(mCalendarFragment != null) {
                    ft.remove(mCalendarFragment);
                    mCalendarFragment = null;
                }

                if(mHomeItemsFragment == null) {
                    mHomeItemsFragment = HomeItemsFragment.newInstance(this);
                    ft.add(R.id.fragment_container, mHomeItemsFragment);
                } else {
                    // An existing items fragment is refreshed in place; a new one is refreshed
                    // once it calls back didAttach.
                    mHomeItemsFragment.refreshContent();
                }
                break;
            case CALENDAR:
                if(mHomeItemsFragment != null) {
                    ft.remove(mHomeItemsFragment);
                    mHomeItemsFragment = null;
                }

                if(mCalendarFragment == null) {
                    mCalendarFragment = CalendarFragment.newInstance();
                    ft.add(R.id.fragment_container, mCalendarFragment);
                }
                break;
        }

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    public void updateWithMenuType(final Session.MenuType menuType) {
        switch(menuType) {
            // These menu types have no feed or calendar view here, so the current child is left
            // untouched.
            case UNKNOWN:
            case PROMPTS:
            case SKILLS_GRID:
            case ACTIVITY_CENTER: {
                setViewMode(ViewMode.UNKNOWN);
                break;
            }
            case FEED:
            case UNAPPROVED_ITEMS:
            case BLOG_ITEMS: {
                setViewMode(ViewMode.FEED_ITEMS);
                break;
            }
            case FEED_CALENDAR:
            case PROMPTS_CALENDAR: {
                setViewMode(ViewMode.CALENDAR);
                break;
            }
        }
    }

    @Override
    public void didAttach(HomeItemsFragment homeItemsFragment) {
        // Callback from an items fragment created with this container as its callback; the refresh
        // waits until that fragment is attached.
        homeItemsFragment.refreshContent();
    }

    public void approveAllItems() {
        if(mHomeItemsFragment != null) {
            // Does nothing while the calendar is shown, because the items fragment is null then.
            mHomeItemsFragment.getFeedItemsFragment().approveAllItems();
        }
    }

    @Subscribe
    public void handleFeedCalendarModeDidChangeEvent(FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent event) {

        Session session = Session.getInstance();

        // For non-parent sessions the menu type keeps its family. Switching to feed from
        // PROMPTS_CALENDAR gives PROMPTS, and from any other type gives FEED. Switching to
        // calendar from PROMPTS gives PROMPTS_CALENDAR, and from any other type gives
        // FEED_CALENDAR.
        switch(event.getType()) {
            case FEED:
                mViewMode = ViewMode.FEED_ITEMS;
                if (!session.isParentSession()) {
                    if (session.getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
                        session.setMenuType(Session.MenuType.PROMPTS, true);
                    } else {
                        session.setMenuType(Session.MenuType.FEED, true);
                    }
                }
                break;
            case CALENDAR:
                mViewMode = ViewMode.CALENDAR;
                if (!session.isParentSession()) {
                    if (session.getMenuType() == Session.MenuType.PROMPTS) {
                        session.setMenuType(Session.MenuType.PROMPTS_CALENDAR, true);
                    } else {
                        session.setMenuType(Session.MenuType.FEED_CALENDAR, true);
                    }
                }
                break;
        }

        // The mode is applied directly rather than through the menu type; parent sessions depend
        // on this, since their menu type is left unchanged.
        setViewMode(mViewMode);
    }
}
