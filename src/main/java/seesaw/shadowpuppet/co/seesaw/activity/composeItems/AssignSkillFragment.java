/*
 * Shows a searchable, sectioned list of skills that can be assigned to an item, and saves the
 * chosen assignments back to the server. onActivityCreated wires up the views, then either fetches
 * the skill lists with loadSkillLists or rebuilds the adapter from a restored data manager with
 * loadSkillListsFromCache. Both paths end in didLoadData, which hides the loading view and scrolls
 * to a skill that was just created or edited. The data manager is shared by the adapter,
 * updateSkills and getAssignedSkills, so it must be loaded before those are called. Only one
 * request is tracked at a time: each new request cancels the previous callback held in
 * mApiCallback, and onDestroy cancels it too.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignSkillDataAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AssignSkillFragment extends Fragment implements Serializable, AssignSkillDataAdapter.SkillTagUpdateHandler,
        AssignSkillDataAdapter.AssignSkillEmptyFilterCallback {

    private ListView mSkillsList;
    private AssignSkillListSectionedDataManager mDataManager;
    private TextView mNewSkillLabel;
    /**
     * A value of -1 means no scroll is pending; didLoadData resets it to -1 after every load.
     */
    private int mScrollToPos = -1;
    /**
     * Holds the one tracked request. Each new request or cache rebuild cancels it first, so a late
     * response cannot overwrite newer data.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private Item mItem;
    private AssignSkillDataAdapter mAssignSkillAdapter;
    private View mLoadingView;
    /**
     * Id of the skill returned from the create or edit dialog. loadSkillLists sets it, and
     * didLoadData uses it to scroll that skill into view.
     */
    private String mCreatedOrUpdatedSkillId;
    private SearchView mSkillSearchView;
    /**
     * Search text restored from saved state. loadSkillListsFromCache applies it once and then
     * clears it.
     */
    private String mSearchQuery;
    private View mEmptyView;
    private View mEmptyFilterView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_skills, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring the data manager and the query lets a re-created fragment rebuild its list
        // without another network call.
        if (savedInstanceState != null) {
            mDataManager = (AssignSkillListSectionedDataManager) savedInstanceState
                    .getSerializable("mDataManager");
            mSearchQuery = savedInstanceState.getString("mSearchQuery", null);
        }

        mLoadingView = getActivity().findViewById(R.id.loading_view);
        mEmptyView = getActivity().findViewById(R.id.empty_view);
        mEmptyFilterView = getActivity().findViewById(R.id.empty_filter_view);
        mSkillsList = (ListView) getActivity().findViewById(R.id.skills_list);
        mNewSkillLabel = (TextView) getActivity().findViewById(R.id.new_label);
        mNewSkillLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createSkillIntent = ViewEditCreateSkillDialogActivity.getIntent(getActivity(), null,
                        ViewEditCreateSkillDialogActivity.Mode.CREATE);
                // onActivityResult checks only the result code, not this request code.
                startActivityForResult(createSkillIntent, 1);
            }
        });
        // The arguments are expected to come from getBundle. A null item is tolerated later by
        // passing a null item id.
        mItem = (Item) getArguments().getSerializable("mItem");

        mSkillSearchView = (SearchView)getActivity().findViewById(R.id.skill_search);
        mSkillSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The text can change before any adapter exists, for example while a restored
                // query is being set. In that case the adapter is built from the cached data first
                // so the filter has something to act on.
                if (mAssignSkillAdapter == null && mDataManager != null) {
                    loadSkillListsFromCache();
                }

                if (mAssignSkillAdapter != null) {
                    mAssignSkillAdapter.getFilter().filter(s);
                }

                return true;
            }
        });
        // Expands the search field and focuses it so typing can start at once.
        mSkillSearchView.setIconified(false);
        mSkillSearchView.requestFocus();
        ViewUtils.SearchViewUtils.setQueryTextSize(mSkillSearchView, 14.0F);

        // On a fresh start all skills are fetched. After restore, the list is rebuilt from the
        // cached data manager instead.
        if (mDataManager == null) {
            loadSkillLists(mCreatedOrUpdatedSkillId, true);
        }
        else {
            loadSkillListsFromCache();
        }
    }

    /**
     * Sends the data manager's assessment changes for the current item. On success the change
     * count is applied to the item, for example 3 assessments with a delta of -1 becomes 2. The
     * updated item is then returned with RESULT_OK and the host activity finishes. On failure the
     * saving dialog closes, the error is shown and the screen stays open.
     */
    public void updateSkills() {
        if (mApiCallback != null){
            mApiCallback.cancel();
        }

        final MaterialDialog savingDialog = DialogUtils.showSavingDialog(getActivity());

        mApiCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse json) {
                savingDialog.dismiss();
                mItem.numAssessments = mItem.numAssessments + mDataManager.getAssessmentUpdates().getDelta();

                Intent resultIntent = new Intent();
                resultIntent.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                savingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        };

        String classId = Session.getInstance().getClassObject().classId;
        NetworkAdaptor.updateItemAssessments(classId, mItem.itemId, mDataManager.getAssessmentUpdates().toJson(), mApiCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including a cancel, is ignored. For this code the data intent
        // must carry the skill id, which is used to reload all skills and scroll to that one.
        if (resultCode == ViewEditCreateSkillDialogActivity.CREATED_OR_UPDATED_SKILL_RESULT_CODE) {
            String createdOrUpdatedSkillId = data.getStringExtra("UPDATED_SKILL_ID");
            loadSkillLists(createdOrUpdatedSkillId, true);
        }
    }

    /**
     * The scroll target is the larger of any pending position and the list position of the created
     * or updated skill. For example, -1 and 7 scroll to 7. The pending position is then cleared so
     * the next load does not scroll again.
     */
    private void didLoadData() {
        setLoading(false);

        if (mCreatedOrUpdatedSkillId != null) {
            mScrollToPos = Math.max(mScrollToPos, mDataManager.getPositionInList(mCreatedOrUpdatedSkillId));
        }
        if (mScrollToPos > -1) {
            ListViewUtils.smoothScrollToPosition(mSkillsList, mScrollToPos);
        }
        mScrollToPos = -1;
    }

    public AssignSkillListSectionedDataManager.SkillAssignmentsHolder getAssignedSkills() {
        return mDataManager.getAssessmentUpdates();
    }

    /**
     * While loading, the list, the new-skill label and the search field are hidden. Afterwards the
     * list and search appear only if the data manager has skills; otherwise the empty view shows.
     * The new-skill label stays visible in both cases, so a skill can still be created from an
     * empty state.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            mLoadingView.setVisibility(View.VISIBLE);
            mSkillsList.setVisibility(View.GONE);
            mNewSkillLabel.setVisibility(View.GONE);
            mSkillSearchView.setVisibility(View.GONE);
        }
        else {
            mLoadingView.setVisibility(View.GONE);
            if (mDataManager != null && mDataManager.hasSkills()) {
                mSkillsList.setVisibility(View.VISIBLE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
            else {
                mSkillsList.setVisibility(View.GONE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any pending request so its response cannot replace the cached data. The restored
     * query is submitted through the search view, which filters the new adapter, and then cleared
     * so only the first rebuild uses it.
     */
    private void loadSkillListsFromCache() {
        if (mApiCallback != null){
            mApiCallback.cancel();
        }

        mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), this, this, this, mDataManager);
        mSkillsList.setAdapter(mAssignSkillAdapter);
        didLoadData();

        if (StringUtils.isNotEmptyOrBlank(mSearchQuery)) {
            mSkillSearchView.setQuery(mSearchQuery, true);
        }
        mSearchQuery = null;
    }

    /**
     * Shows the loading state and requests skill lists for the current class. On success the
     * response replaces mDataManager and a new adapter is attached. The fragment is passed three
     * times because it fills three adapter callback roles.
     */
    public void loadSkillLists(String createdOrUpdatedSkillId, boolean allSkills) {
        setLoading(true);
        mCreatedOrUpdatedSkillId = createdOrUpdatedSkillId;

        if (mApiCallback != null){
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<SkillListsResponse>() {
            @Override
            public void success(SkillListsResponse json) {
                mDataManager = new AssignSkillListSectionedDataManager(json);
                mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), AssignSkillFragment.this, AssignSkillFragment.this, AssignSkillFragment.this, mDataManager);
                mSkillsList.setAdapter(mAssignSkillAdapter);
                didLoadData();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
                // On failure the previous data manager and adapter are left as they were.
                // setLoading then shows the list or the empty view based on that earlier data.
                setLoading(false);
            }
        };

        String classId = Session.getInstance().getClassObject().classId;
        NetworkAdaptor.getSkillsTagLists(classId, mItem == null ? null : mItem.itemId, allSkills, mApiCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps callbacks, which use getActivity and the views, from running after
        // the fragment is destroyed.
        if (mApiCallback != null){
            mApiCallback.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onActivityCreated.
        outState.putSerializable("mDataManager", mDataManager);
        outState.putString("mSearchQuery", mSkillSearchView.getQuery().toString());
    }

    @Override
    public void refreshList(ArrayList<String> listItems) {
        // Redraws the visible rows so changed tags show, without rebuilding the adapter.
        mSkillsList.invalidateViews();
    }

    public static Bundle getBundle(Item item) {
        Bundle b = new Bundle();
        // The key must match the one onActivityCreated reads from the arguments.
        b.putSerializable("mItem", item);
        return b;
    }

    @Override
    public void updateViewsAfterFilter(boolean filteredResultsAreEmpty) {
        // Called by the adapter after filtering. It swaps the list for the empty-filter view when
        // nothing matches the query.
        if (filteredResultsAreEmpty) {
            mSkillsList.setVisibility(View.GONE);
            mEmptyFilterView.setVisibility(View.VISIBLE);
        } else {
            mSkillsList.setVisibility(View.VISIBLE);
            mEmptyFilterView.setVisibility(View.GONE);
        }
    }
}
