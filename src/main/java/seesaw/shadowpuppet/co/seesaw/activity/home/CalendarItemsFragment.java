/*
 * Shows a calendar and, when its layout has a filter container, a feed filter panel as child
 * fragments. onCreateView inflates the layout first; onActivityCreated then finds or creates each
 * child by tag and adds any new ones in one transaction.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;

public class CalendarItemsFragment extends Fragment {
    CalendarFragment mCalendarFragment;
    FeedFilterFragment mFeedFiltersFragment;

    public CalendarFragment getCalendarFragment() {
        return mCalendarFragment;
    }

    public FeedFilterFragment getFeedFiltersFragment() {
        return mFeedFiltersFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Looking up by tag first reuses a child that the child fragment manager restored after
        // recreation, so no second copy is added.
        mCalendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentByTag("mFeedItemsFragment");
        if (mCalendarFragment == null) {
            mCalendarFragment = CalendarFragment.newInstance();
            ft.add(R.id.calendar_container, mCalendarFragment, "mFeedItemsFragment");
        }

        if (this.getView() != null && this.getView().findViewById(R.id.items_filter) != null) {
            //only when the layout has a filters container
            mFeedFiltersFragment = (FeedFilterFragment) getChildFragmentManager().findFragmentByTag("mFeedFiltersFragment");
            if (mFeedFiltersFragment == null) {
                mFeedFiltersFragment = new FeedFilterFragment();
                ft.add(R.id.items_filter, mFeedFiltersFragment, "mFeedFiltersFragment");
            }
        }

        // Commits even when nothing was added; both getters return null until this method has run.
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_items, container, false);

        return rootView;
    }
}
