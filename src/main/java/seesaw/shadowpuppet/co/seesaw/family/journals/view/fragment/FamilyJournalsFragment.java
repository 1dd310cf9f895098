/*
 * Hosts a three-level stack of child fragments inside one container: a children list at the
 * bottom, a classes list above it and a feed-and-calendar view on top. Each level is added with
 * addToBackStack, so the child fragment manager's back stack count tells which level is showing,
 * and the STACK_INDEX constants name those counts. swapChildFragment pushes a level, onBackPressed
 * pops the top one, and cleanUp pops every held level from the top down. onViewCreated and
 * refreshContent make sure the children level exists, and onViewCreated first reattaches fragments
 * found by tag when the view is rebuilt.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsAndCalendarContainerFragment;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;

public class FamilyJournalsFragment extends BaseFragment {
    // back stack sizes for each child fragment level
    public static final int JOURNAL_CHILDREN_FRAGMENT_STACK_INDEX = 1;
    public static final int JOURNAL_CLASSES_FRAGMENT_STACK_INDEX = 2;
    /**
     * Example: with the children level at count 1, swapChildFragment(JOURNALS_CLASSES) makes the
     * count 2, then swapChildFragment(JOURNALS_FEED) makes it 3, and onBackPressed at 3 returns to
     * 2.
     */
    public static final int JOURNAL_FEED_FRAGMENT_STACK_INDEX = 3;
    // private variables
    private FamilyJournalsClassesFragment mClassesFragment;
    private FamilyJournalsChildrenFragment mChildrenFragment = new FamilyJournalsChildrenFragment();
    private FeedItemsAndCalendarContainerFragment mFeedItemsCalendarFragment;

    /***************
     * Public Methods
     ***************/

    public static FamilyJournalsFragment newInstance() {
        return new  FamilyJournalsFragment();
    }

    @Override
    public void cleanUp() {
        // Levels are popped from the top down, so while the fields match the stack, each
        // popBackStackImmediate removes the entry of the fragment just cleaned up; a null field
        // means that level is not held and is skipped.
        super.cleanUp();
        FragmentManager fragmentManager = getChildFragmentManager();
        if (mFeedItemsCalendarFragment != null) {
            mFeedItemsCalendarFragment.cleanUp();
            // popBackStackImmediate runs synchronously, so the back stack has already shrunk
            // before the next level is checked and popped.
            fragmentManager.popBackStackImmediate();
            mFeedItemsCalendarFragment = null;
        }

        if (mClassesFragment != null) {
            mClassesFragment.cleanUp();
            fragmentManager.popBackStackImmediate();
            mClassesFragment = null;
        }

        if (mChildrenFragment != null) {
            mChildrenFragment.cleanUp();
            fragmentManager.popBackStackImmediate();
            // Nulling the children field lets a later refreshContent add a fresh base level.
            mChildrenFragment = null;
        }
    }

    /**
     * The returned count is the level currently on top: 1 for children, 2 for classes, 3 for feed.
     */
    public int getCurrentStackIndex() {
        FragmentManager fragmentManager = getChildFragmentManager();
        return fragmentManager.getBackStackEntryCount();
    }

    // handle back button pressed
    public void onBackPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // Only the feed (count 3) and classes (count 2) levels are popped; at count 1 or any other
        // count nothing happens, so the children level always stays as the base.
        switch (backStackEntryCount) {
            case JOURNAL_FEED_FRAGMENT_STACK_INDEX:
                if (mFeedItemsCalendarFragment != null) {
                    mFeedItemsCalendarFragment.cleanUp();
                    fragmentManager.popBackStackImmediate();
                    mFeedItemsCalendarFragment = null;
                }
                break;
            case JOURNAL_CLASSES_FRAGMENT_STACK_INDEX:
                if (mClassesFragment != null) {
                    mClassesFragment.cleanUp();
                    fragmentManager.popBackStackImmediate();
                    mClassesFragment = null;
                }
                break;
        }
    }

    /***************
     * Lifecycle
     ***************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_journals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = FamilyTabPagerAdapter.AdapterFragment.JOURNALS_CHILDREN.getTag();
        // When the view is rebuilt the child fragment manager can still hold these fragments, so
        // the fields are pointed at them by tag instead of creating new ones.
        mChildrenFragment = (FamilyJournalsChildrenFragment) fragmentManager.findFragmentByTag(tag);
        mClassesFragment = (FamilyJournalsClassesFragment) fragmentManager.findFragmentByTag(
                FamilyTabPagerAdapter.AdapterFragment.JOURNALS_CLASSES.getTag());
        mFeedItemsCalendarFragment = (FeedItemsAndCalendarContainerFragment) fragmentManager.findFragmentByTag(
                FamilyTabPagerAdapter.AdapterFragment.JOURNALS_FEED.getTag());
        // The children level is only added when none is found by tag, so the base entry is never
        // stacked twice.
        if (mChildrenFragment == null) {
            mChildrenFragment = new FamilyJournalsChildrenFragment();
            transaction.add(R.id.fragment_journals_root_container, mChildrenFragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        // Restores the base level after cleanUp has set the field to null; while the field is set
        // nothing changes.
        if (mChildrenFragment == null) {
            String tag = FamilyTabPagerAdapter.AdapterFragment.JOURNALS_CHILDREN.getTag();
            mChildrenFragment = new FamilyJournalsChildrenFragment();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_journals_root_container, mChildrenFragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    /**
     * Only JOURNALS_FEED and JOURNALS_CLASSES create a fragment; the field for that level is set
     * to the new instance before it is handed to replaceChildFragment.
     */
    public void swapChildFragment(FamilyTabPagerAdapter.AdapterFragment adapterFragment) {
        BaseFragment newFragment = null;
        String tag = null;
        switch (adapterFragment) {
            case JOURNALS_FEED:
                mFeedItemsCalendarFragment = FeedItemsAndCalendarContainerFragment.newInstance();
                newFragment = mFeedItemsCalendarFragment;
                tag = FamilyTabPagerAdapter.AdapterFragment.JOURNALS_FEED.getTag();
                break;
            case JOURNALS_CLASSES:
                mClassesFragment = FamilyJournalsClassesFragment.newInstance();
                newFragment = mClassesFragment;
                tag = FamilyTabPagerAdapter.AdapterFragment.JOURNALS_CLASSES.getTag();
                break;
        }
        replaceChildFragment(newFragment, tag);
    }

    /**
     * Shows the fragment already registered under the tag if there is one, else newFragment,
     * replacing what the container shows and pushing a back stack entry so that popping brings
     * back the level below.
     */
    private void replaceChildFragment(Fragment newFragment, String tag) {
        Fragment fragmentToShow = findFragmentByTag(tag);
        fragmentToShow = (fragmentToShow != null) ? fragmentToShow : newFragment;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_journals_root_container, fragmentToShow, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private Fragment findFragmentByTag(String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        return fragmentManager.findFragmentByTag(tag);
    }
}
