/*
 * Shows the class's skills grid, fetched for the current filter value, and a filter picker dialog
 * that opens from the center title. Filter picks are written to the Session's FeedFilters and
 * posted on the app event bus. handleFilterDidChangeEvent receives them, copies the name and value
 * into the fragment and calls loadSkills, which cancels any pending request and fetches the grid.
 * Each successful load stores the response and posts the skill count for SkillFilterFragment.
 * didLoadData then chooses between the table, a no-results message and a SkillsEmptyState.
 * loadSkills and loadFilters share mApiCallback, so starting either cancels the other's pending
 * request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import com.inqbarna.tablefixheaders.TableFixHeaders;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SkillFilterListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SkillsGridViewAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillFilterListManager;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCSkillManager;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.SkillFilter;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SkillsGridFragment extends BaseFragment implements SkillFilterListAdapter.SkillFilterListCallback {
    private View mLoadingView;
    private TableFixHeaders mTableFixHeaders;
    /**
     * Filter value sent with each grid request; a blank or empty value makes didLoadData show an
     * empty state instead of the no-results message.
     */
    private String mFilterVal;
    private String mFilterName;
    private AlertDialog mFilterListDialog;
    private EmptyStatePresenter mEmptyStatePresenter;
    /**
     * Shared by loadSkills and loadFilters, so whichever starts cancels the request that is still
     * pending.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private MCSkillManager mSkillManager;
    /**
     * Last grid reply, used for the empty-state skill counts and written to instance state.
     */
    private SkillsResponse mSkillResponse;

    private TextView mEmptyTextView;

    /**
     * Set when tagged skills change elsewhere, so the reload waits for onResume, which clears the
     * flag after one reload.
     */
    private boolean mShouldRefresh;

    @Override
    public void cleanUp() {
        super.cleanUp();

        // Registration happens in refreshContent, so this stops event delivery until the next
        // refresh.
        safeEventBusUnregister();

        if (mApiCallback != null) {
            mApiCallback.cancel();
            mApiCallback = null;
        }
    }

    public int getTotalSkillsCount() {
        return mSkillResponse.totalSkillCount;
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersDidChangeEvent event) {
        FeedFilters filter = event.getFilters();
        SkillFilter skillFilter = filter.getSkillFilter();
        // A null skill filter, which removeSkillFilter posts, leaves the stored fields and the
        // grid unchanged.
        if (skillFilter != null) {
            mFilterVal = skillFilter.gridFilterValue;
            mFilterName = skillFilter.gridFilterName;
            // Reloads only while the fragment is attached, since loadSkills uses the activity and
            // the views.
            if (isAdded()) loadSkills();
        }
    }

    @Subscribe
    public void handleTaggedSkillsDidChangeEvent(AssignSkillDialogActivity.TaggedSkillsDidChangeEvent event) {
        // Only flags the change; the reload itself happens in onResume.
        mShouldRefresh = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads back the values written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            mFilterVal = savedInstanceState.getString("mFilterVal", null);
            mFilterName = savedInstanceState.getString("mFilterName", null);
            mSkillResponse = (SkillsResponse) savedInstanceState.getSerializable("mSkillResponse");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the created-or-updated result code triggers a reload; requestCode and data are not
        // checked.
        if (resultCode == ViewEditCreateSkillDialogActivity.CREATED_OR_UPDATED_SKILL_RESULT_CODE) {
            loadSkills();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_skills_grid, container, false);

        mTableFixHeaders = (TableFixHeaders) rootView.findViewById(R.id.table);
        mLoadingView = rootView.findViewById(R.id.loading_spinner);
        mEmptyTextView = (TextView) rootView.findViewById(R.id.empty_text_view);

        // Lets the header reload button reach this fragment through onOptionsItemSelected.
        setHasOptionsMenu(true);

        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.header_reload_button:
                loadSkills();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShouldRefresh) {
            loadSkills();
            mShouldRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putString("mFilterVal", mFilterVal);
        bundle.putString("mFilterName", mFilterName);
        bundle.putSerializable("mSkillResponse", mSkillResponse);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the request but keeps the reference, so cleanUp or the next load can still
        // cancel it.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        // Pairs with the safeEventBusUnregister in cleanUp.
        safeEventBusRegister();

        // Resets the session to a fresh SkillFilter and copies its fields, so each refresh starts
        // from the filter's defaults rather than the previous choice.
        SkillFilter skillFilter = new SkillFilter();
        Session.getInstance().getFeedFilters().setSkillFilter(skillFilter);
        mFilterName = skillFilter.gridFilterName;
        mFilterVal = skillFilter.gridFilterValue;
        loadSkills();
    }


    /**
     * Applies the skill filter with the given name and value
     */
    public void applySkillFilter(String gridFilterName, String gridFilterValue) {
        // dismiss dialog
        dismissFilterDialogIfShowing();

        // Posts the change instead of loading directly, so handleFilterDidChangeEvent here and any
        // other subscriber react the same way. Passing nulls stores a non-null filter whose fields
        // are null, so the grid reloads with a null filter value.
        SkillFilter skillFilter = new SkillFilter();
        skillFilter.gridFilterName = gridFilterName;
        skillFilter.gridFilterValue = gridFilterValue;
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        feedFilters.setSkillFilter(skillFilter);
        AppConfig.getInstance().getEventBus().post(new FeedFilters.FeedFiltersDidChangeEvent(feedFilters));
    }

    /**
     * Remove skill filter applied
     */
    public void removeSkillFilter() {
        dismissFilterDialogIfShowing();

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // Sets the filter to null, which handleFilterDidChangeEvent skips; the dialog's clear row
        // calls applySkillFilter(null, null) instead.
        feedFilters.setSkillFilter(null);
        AppConfig.getInstance().getEventBus().post(new FeedFilters.FeedFiltersDidChangeEvent(feedFilters));
    }

    /**
     * Load filter names by making Api request
     */
    public void loadFilters() {
        dismissFilterDialogIfShowing();

        // show loading dialog
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), null, null);
        
        // Also cancels a grid load that is still running, because the two requests share this
        // field.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        
        mApiCallback = new NetworkAdaptor.APICallback<SkillsFilterResponse>() {
            @Override
            public void success(SkillsFilterResponse response) {
                // inflate view
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflated with no parent because it becomes the dialog's content view.
                View filterList = inflater.inflate(R.layout.dialog_skill_filter_list, null);

                SkillFilterListAdapter adapter = new SkillFilterListAdapter(getActivity(), SkillsGridFragment.this,
                        new SkillFilterListManager(response));

                // Kept in a field so a later pick or a new filter load can dismiss it.
                mFilterListDialog = getFilterListDialog(filterList, adapter);
                mFilterListDialog.show();

                loadingDialog.dismiss();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        };
        
        NetworkAdaptor.getSkillsGridFilters(Session.getInstance().getClassObject().classId, null, mApiCallback);
    }

    private AlertDialog getFilterListDialog(View filterListView, SkillFilterListAdapter adapter) {
        ExpandableListView listView = (ExpandableListView) filterListView.findViewById(R.id.skill_filter_list);
        listView.setAdapter(adapter);


        View clearFilterView = filterListView.findViewById(R.id.clear_selection_layout);
        // The clear row appears only when a filter value is set.
        if (StringUtils.isEmpty(mFilterVal)) {
           clearFilterView.setVisibility(View.GONE); 
        } else {
            clearFilterView.setVisibility(View.VISIBLE);
            clearFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses the dialog and posts a non-null filter with null fields, which
                    // makes this fragment reload.
                    applySkillFilter(null, null);
                }
            });
        }
                
        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.activity_skills_grid_activity_dialog_title);
        builder.setView(filterListView);

        return builder.create();
    }

    private void dismissFilterDialogIfShowing() {
        if (mFilterListDialog != null && mFilterListDialog.isShowing()) {
            mFilterListDialog.dismiss();
        }
    }
    
    private void loadSkills() {
        // Hides the table and the message and shows the spinner until didLoadData or the failure
        // path hides it.
        setLoading(true);

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        
        mApiCallback = new NetworkAdaptor.APICallback<SkillsResponse>() {
            @Override
            public void success(SkillsResponse response) {

                mSkillResponse = response;
                mSkillManager = new MCSkillManager(mSkillResponse);
                int skillCount = mSkillManager.getSkillCount();

                // The manager's skill count is posted for SkillFilterFragment, which uses it to
                // choose between its list and its empty label.
                SkillsGridFragment.SkillsGridDidLoadTaggedSkills skillsGridDidLoadEvent =
                        new SkillsGridFragment.SkillsGridDidLoadTaggedSkills(skillCount);
                AppConfig.getInstance().getEventBus().post(skillsGridDidLoadEvent);

                // A new adapter is built on every load from the new manager.
                mTableFixHeaders.setAdapter(new SkillsGridViewAdapter(getActivity(), SkillsGridFragment.this, mSkillManager));
                didLoadData();
            }

            @Override
            public void failure(NetworkAdaptor.Error readableError) {
                setLoading(false);
                DialogUtils.showApiError(getActivity(), readableError);
            }
        };

        // The current filter value goes into the request for the session's class.
        NetworkAdaptor.getSkillsStatsGrid(Session.getInstance().getClassObject().classId, null, mFilterVal, mApiCallback);
    }

    private void loadSkillsFromCachedSkillResponse() {
        setLoading(true);
        // Rebuilds the grid from the stored reply without making a request.
        mSkillManager = new MCSkillManager(mSkillResponse);
        mTableFixHeaders.setAdapter(new SkillsGridViewAdapter(getActivity(), this, mSkillManager));
        didLoadData();
    }

    private void didLoadData() {
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        // Removes any earlier empty state before deciding what to show again.
        mEmptyStatePresenter.removeEmptyState();
        // Decision order: rows present shows the table; otherwise, with Plus, zero skills gives
        // NO_SKILLS, a set filter gives the plain no-results text, and anything else gives
        // NO_TAGS; without Plus the result is FREE. Example: Plus on, totalSkillCount 5, no rows
        // and a filter value set shows the no-results text.
        if (mSkillManager.hasItems()) {
            mTableFixHeaders.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
            // The title opens the filter dialog only when there are rows; every other branch
            // clears the listener.
            setCenterTitleClickListener(v -> loadFilters());
        } else if (plusInfo.isPlusEnabled()) {
            setCenterTitleClickListener(null);
            if (mSkillResponse.totalSkillCount == 0) {
                showEmptyState(SkillsEmptyState.Type.NO_SKILLS);
            } else if (StringUtils.isNotEmptyOrBlank(mFilterVal)) {
                mEmptyTextView.setText(R.string.activity_skills_grid_no_items_for_filter);
                mEmptyTextView.setVisibility(View.VISIBLE);
            } else {
                showEmptyState(SkillsEmptyState.Type.NO_TAGS);
            }
        } else {
            showEmptyState(SkillsEmptyState.Type.FREE);
            setCenterTitleClickListener(null);
        }

        setLoading(false);
    }

    private void showEmptyState(SkillsEmptyState.Type type) {
        Activity activity = getActivity();
        // The reply's total skill count is passed so NO_TAGS can word its message by that count.
        SkillsEmptyState skillsEmptyState = new SkillsEmptyState(activity, type, mSkillResponse.totalSkillCount);

        // Outside the bottom-tab layout the empty state is limited to the width left of the right
        // overlay and fills the height.
        if (!AppUtils.isBottomTabLayout(activity)) {
            skillsEmptyState.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            new ViewGroup.LayoutParams(ClassMainActivity.getWidthWithoutRightOverlay(activity),
                            ViewGroup.LayoutParams.MATCH_PARENT))
            );
        }
        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.TEACHER_SKILLS_GRID, skillsEmptyState, mTableFixHeaders);
    }

    private void setLoading(boolean loading) {
        if (loading) {
            mTableFixHeaders.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            // Turning loading off only hides the spinner; didLoadData or the caller decides which
            // content shows.
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Event posted after each grid load with the skill count; SkillFilterFragment subscribes to
     * it.
     */
    public static class SkillsGridDidLoadTaggedSkills {
        private int mTaggedSkillsCount;

        public SkillsGridDidLoadTaggedSkills(int taggedSkillsCount) {
            this.mTaggedSkillsCount = taggedSkillsCount;
        }

        public int getTaggedSkillsCount() {
            return mTaggedSkillsCount;
        }
    }

}
