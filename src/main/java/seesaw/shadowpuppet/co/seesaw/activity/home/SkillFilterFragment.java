/*
 * Shows the class's skill filter choices in an expandable list and turns picks into session-wide
 * feed filter changes. Each onStart cancels any pending request and fetches the filter list for
 * the session's current class. A successful reply builds a SkillFilterListAdapter, which calls
 * back into getTotalSkillsCount and the filter methods here. Filter changes are stored on the
 * Session's FeedFilters and announced on the app event bus, so subscribers such as
 * SkillsGridFragment can reload. From onCreate to onDestroy the fragment also listens on that bus
 * for the grid's tagged-skill counts, which decide whether the list or the empty message shows.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SkillFilterListAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillFilterListManager;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsFilterResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.SkillFilter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SkillFilterFragment extends Fragment implements SkillFilterListAdapter.SkillFilterListCallback {
    /**
     * The single pending filter-list request, kept so onStart and onDestroy can cancel it before a
     * new one starts or the fragment goes away.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private ExpandableListView mListView;
    private TextView mEmptyStateTextView;
    /**
     * Requested bottom padding, stored because setBottomContentInset may run before onCreateView
     * creates the list; onActivityCreated applies it once the list exists.
     */
    private int mBottomInset;
    private int mTotalSkillsCount;

    /**
     * True shows only the empty-state label and false shows only the list, so the two views always
     * end up with opposite visibility.
     */
    private void setSkillsDisplayHidden(boolean hidden) {
        if (hidden) {
            mEmptyStateTextView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);

        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyStateTextView.setVisibility(View.GONE);
        }
    }

    public void applySkillFilter(String gridFilterName, String gridFilterValue) {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // A fresh SkillFilter replaces the old one rather than editing it, so no earlier name or
        // value carries over into the new selection.
        feedFilters.setSkillFilter(new SkillFilter());
        feedFilters.getSkillFilter().gridFilterName = gridFilterName;
        feedFilters.getSkillFilter().gridFilterValue = gridFilterValue;

        AppConfig.getInstance().getEventBus().post(new FeedFilters.FeedFiltersDidChangeEvent(Session.getInstance().getFeedFilters()));
    }

    @Override
    public int getTotalSkillsCount() {
        return mTotalSkillsCount;
    }

    @Subscribe
    public void handleSkillsGridDidLoadEvent(SkillsGridFragment.SkillsGridDidLoadTaggedSkills event) {
        int taggedSkillsCount = event.getTaggedSkillsCount();
        SkillFilter skillFilter = Session.getInstance().getFeedFilters().getSkillFilter();
        // Example: a count of 0 with no chosen value hides the list, but a count of 0 while a
        // filter value is set keeps the list visible so the choice can still be changed.
        boolean selectedTag = skillFilter != null && skillFilter.gridFilterValue != null;
        boolean shouldHideSkillsDisplay = taggedSkillsCount <= 0 && !selectedTag;
        setSkillsDisplayHidden(shouldHideSkillsDisplay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBottomContentInset(mBottomInset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription lasts exactly as long as
        // the fragment.
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View skillFilterView = inflater.inflate(R.layout.fragment_skill_filter, container, false);
        mListView = (ExpandableListView) skillFilterView.findViewById(R.id.skill_filter_list);
        mEmptyStateTextView = (TextView) skillFilterView.findViewById(R.id.empty_message_label);
        return skillFilterView;
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        mApiCallback = new NetworkAdaptor.APICallback<SkillsFilterResponse>() {

            @Override
            public void success(SkillsFilterResponse response) {
                // Kept so the adapter can read the total later through getTotalSkillsCount.
                mTotalSkillsCount = response.totalSkillsCount;
                SkillFilterListAdapter adapter = new SkillFilterListAdapter(getActivity(), SkillFilterFragment.this,
                        new SkillFilterListManager(response));
                mListView.setAdapter(adapter);
            }

            @Override
            public void failure(NetworkAdaptor.Error readableError) {
                DialogUtils.showApiError(getActivity(), readableError);
            }
        };
        // Starts the request for the session's current class; the callback built above handles
        // both reply paths.
        NetworkAdaptor.getSkillsGridFilters(Session.getInstance().getClassObject().classId, null, mApiCallback);
    }

    public void removeSkillFilter() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // Stores a freshly built SkillFilter rather than null, so the grid's change handler, which
        // ignores a null filter, still picks up the change and reloads.
        feedFilters.setSkillFilter(new SkillFilter());
        AppConfig.getInstance().getEventBus().post(new FeedFilters.FeedFiltersDidChangeEvent(feedFilters));
    }

    public void setBottomContentInset(int bottomContentInset) {
        // Saved first so onActivityCreated can apply it later; the padding is set immediately only
        // when the list view already exists.
        mBottomInset = bottomContentInset;
        if (mListView != null) {
            mListView.setPadding(0, 0, 0, mBottomInset);
        }
    }

}
