/*
 * Hosts a single FeedItemsFragment as a child under a fixed tag. refreshContent creates and adds
 * that child once, and onCreate drops a stale restored copy. cleanUp unsubscribes and removes the
 * child and clears the reference, so the next refreshContent builds a new one. An optional
 * callback is told when the fragment attaches.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class HomeItemsFragment extends BaseFragment {

    private static final String FEED_ITEMS_FRAGMENT_KEY = "feedItemsFragment";

    public FeedItemsFragment mFeedItemsFragment;
    private HomeItemsFragmentCallback mCallback;

    /**
     * The callback lives only in a field, not in the arguments, so a fragment the framework
     * rebuilds from saved state has none and onAttach skips it.
     */
    public static HomeItemsFragment newInstance(HomeItemsFragmentCallback callback) {
        HomeItemsFragment f = new HomeItemsFragment();
        f.mCallback = callback;
        return f;
    }

    public static HomeItemsFragment newInstance() {
        HomeItemsFragment f = new HomeItemsFragment();
        return f;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        if (mFeedItemsFragment != null) {
            mFeedItemsFragment.unregisterAsSubscriber();
            // manually remove the feed items fragment from the child fragment manager
            FragmentManager fragmentManager = getChildFragmentManager();

            // Prefers the instance the manager holds under the tag and falls back to the held
            // reference when the tag lookup finds nothing.
            Fragment feedItemsFragment = fragmentManager.findFragmentByTag(FEED_ITEMS_FRAGMENT_KEY);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(feedItemsFragment != null ? feedItemsFragment : mFeedItemsFragment);
            ft.commit();

            // Clearing the reference lets refreshContent add a fresh feed next time.
            mFeedItemsFragment = null;
        }
    }

    public FeedItemsFragment getFeedItemsFragment() {
        return mFeedItemsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mCallback != null) {
            mCallback.didAttach(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A child restored with this fragment is removed, so refreshContent adds one fresh feed
        // rather than a second one beside it.
        Fragment restored = getChildFragmentManager().findFragmentByTag(FEED_ITEMS_FRAGMENT_KEY);
        if (savedInstanceState != null && restored != null && restored != mFeedItemsFragment) {
            getChildFragmentManager().beginTransaction().remove(restored).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_items, container, false);
        // Only parent sessions load the feed as soon as the view is built; other sessions wait for
        // refreshContent to be called.
        if (Session.getInstance().isParentSession()) {
            refreshContent();
        }

        return view;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // Does nothing while detached; the null check on mFeedItemsFragment keeps repeated calls
        // from adding a second child.
        if (getActivity() != null) {
            if (mFeedItemsFragment == null) {
                FragmentManager ft = getChildFragmentManager();
                FragmentTransaction transaction = ft.beginTransaction();
                mFeedItemsFragment = FeedItemsFragment.newInstance();
                transaction.add(R.id.items_container, mFeedItemsFragment, FEED_ITEMS_FRAGMENT_KEY);
                transaction.commit();
            }
        }
    }

    public interface HomeItemsFragmentCallback {
        void didAttach(HomeItemsFragment frag);
    }
}
