/*
 * Lets the user choose which skills are tagged on an item. It fetches the class's skill lists for
 * that item, shows them in a searchable sectioned list, and sends the changed assignments back to
 * the server. A network callback builds the data manager, and an adapter renders it. The data
 * manager and the search text are saved across recreation, and the list is rebuilt from them
 * without a new request. Each load or save cancels the callback held in mApiCallback before
 * starting. A successful save updates the item, posts a change event, hands the item back to the
 * host activity with RESULT_OK and finishes it.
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

import me.drakeet.materialdialog.MaterialDialog;

import java.io.Serializable;
import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignSkillDataAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AssignSkillForItemFragment extends Fragment implements
        AssignSkillDataAdapter.SkillTagUpdateHandler,
        AssignSkillDataAdapter.AssignSkillEmptyFilterCallback, Serializable {

    // constants data keys
    public static final String CONSTANT_DATA_MANAGER = "mDataManager";
    /**
     * These keys name the values written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    public static final String CONSTANT_SEARCH_QUERY = "mSearchQuery";

    /**
     * Holds the callback of the latest request, so the next load, a save or onDestroy can cancel
     * it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Holds the skill lists and the pending assignment changes, and is shared by the adapter and
     * updateSkills. It is null until a load succeeds or saved state restores it.
     */
    private AssignSkillListSectionedDataManager mDataManager;

    // views
    private View mLoadingView;
    private View mEmptyView, mEmptyFilterView;
    private ListView mSkillsList;
    private AssignSkillDataAdapter mAssignSkillAdapter;
    private SearchView mSkillSearchView;
    private TextView mNewSkillLabel;

    /**
     * Holds the id of a skill just created or edited; didLoadData looks up its list position and
     * scrolls there.
     */
    private String mCreatedOrUpdatedSkillId;
    private int mScrollToPos = -1; // used to scroll to list after reloading the data
    /**
     * Holds a query restored from saved state; loadSkillListsFromCache reapplies it once.
     */
    private String mSearchQuery;
    private Item mItem;

    /**
     * The argument key must match the one read back into mItem in onActivityCreated.
     */
    public static Bundle getBundle(Item item){
        Bundle args = new Bundle();
        args.putSerializable("CONSTANT_ASSIGN_SKILLS_ITEM_TAG", item);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_skills, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation, the saved data manager and query let the list be rebuilt from cache
        // further down.
        if (savedInstanceState != null) {
            mDataManager = (AssignSkillListSectionedDataManager) savedInstanceState.getSerializable(CONSTANT_DATA_MANAGER);
            mSearchQuery = savedInstanceState.getString(CONSTANT_SEARCH_QUERY, null);
        }

        // grab views
        mLoadingView = getActivity().findViewById(R.id.loading_view);
        mEmptyView = getActivity().findViewById(R.id.empty_view);
        mEmptyFilterView = getActivity().findViewById(R.id.empty_filter_view);
        mSkillsList = (ListView) getActivity().findViewById(R.id.skills_list);
        mNewSkillLabel = (TextView) getActivity().findViewById(R.id.new_label);
        mNewSkillLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the skill editor in create mode with no existing skill; the result arrives
                // in onActivityResult.
                Intent intent = ViewEditCreateSkillDialogActivity.getIntent(getActivity(), null, ViewEditCreateSkillDialogActivity.Mode.CREATE);
                startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_SKILL_REQUEST_CODE);
            }
        });
        // This is read before the first load because loadSkillLists sends the item's id with the
        // request.
        mItem = (Item) getArguments().getSerializable("CONSTANT_ASSIGN_SKILLS_ITEM_TAG");

        // setup search field
        mSkillSearchView = (SearchView) getActivity().findViewById(R.id.skill_search);
        mSkillSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering is
                // driven by text changes instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // if we have datamanager but no adapter, we reload from data manager
                if(mAssignSkillAdapter == null && mDataManager != null) loadSkillListsFromCache();

                // then we filter
                if(mAssignSkillAdapter != null)
                    mAssignSkillAdapter.getFilter().filter(newText);

                return true;
            }
        });
        // Expands the search field at once rather than showing it as an icon.
        mSkillSearchView.setIconified(false);
        mSkillSearchView.requestFocus();

        // shrink all the text
        ViewUtils.SearchViewUtils.setQueryTextSize(mSkillSearchView, 14.0F);

        // get skill data
        if (mDataManager == null)
            loadSkillLists(mCreatedOrUpdatedSkillId, true);
        else
            loadSkillListsFromCache();
    }

    /**
     * Rebuilds the adapter from the existing data manager without a network call. It cancels any
     * pending request first, so a late response cannot replace this adapter.
     */
    private void loadSkillListsFromCache() {
        if(mApiCallback != null) mApiCallback.cancel();

        // create adapter
        mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), this, this,
                this,mDataManager);

        mSkillsList.setAdapter(mAssignSkillAdapter);

        // did load data
        didLoadData();

        // did load filter
        if (StringUtils.isNotEmptyOrBlank(mSearchQuery))
            mSkillSearchView.setQuery(mSearchQuery, true);
        // Clearing the query means it is applied only once, so later cache rebuilds triggered from
        // onQueryTextChange do not overwrite what the user has typed.
        mSearchQuery = null;
    }

    /**
     * Runs after every successful load. Example: mScrollToPos is -1 and the new skill sits at
     * position 7, so max gives 7, the list scrolls there, and the value resets to -1 for the next
     * load.
     */
    private void didLoadData(){
        setLoading(false);

        if (mCreatedOrUpdatedSkillId != null)
            mScrollToPos = Math.max(mScrollToPos, mDataManager.getPositionInList(mCreatedOrUpdatedSkillId));

        if (mScrollToPos > -1) {
            ListViewUtils.smoothScrollToPosition(mSkillsList,mScrollToPos);
        }

        mScrollToPos = -1;
    }

    /**
     * forceLoad is passed straight to NetworkAdaptor. On success a fresh data manager is built
     * from the response, replacing the previous one together with any assignment changes it held.
     */
    public void loadSkillLists(final String createdOrUpdatedSkillId, boolean forceLoad){
        setLoading(true);

        mCreatedOrUpdatedSkillId = createdOrUpdatedSkillId;

        // cancel previous requests
        if (mApiCallback != null) mApiCallback.cancel();


        // do the request
        mApiCallback = new NetworkAdaptor.APICallback< SkillListsResponse >() {
            @Override
            public void success(SkillListsResponse response) {
                mDataManager = new AssignSkillListSectionedDataManager(response);

                // create adapter
                mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), AssignSkillForItemFragment.this,
                        AssignSkillForItemFragment.this, AssignSkillForItemFragment.this, mDataManager);
                mSkillsList.setAdapter(mAssignSkillAdapter);

                // did load data
                didLoadData();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // After a failure, setLoading(false) shows the empty state if no data manager
                // exists yet, or the previous list otherwise.
                DialogUtils.showApiError(getActivity(), error);
                setLoading(false);
            }
        };

        // make request
        String classId = Session.getInstance().getClassObject().classId;
        // A null item sends a null item id.
        String itemId = mItem == null ? null : mItem.itemId;

        NetworkAdaptor.getSkillsTagListsForItem(classId, itemId, forceLoad, mApiCallback);
    }

    /**
     * Loading hides everything except the spinner. Once loaded with no skills, for example, the
     * list and search are hidden while the empty view and the new-skill label stay visible, so the
     * user can create a first skill.
     */
    private void setLoading(boolean loading){
        if (loading) {
            mLoadingView.setVisibility(View.VISIBLE);
            mSkillsList.setVisibility(View.GONE);
            mNewSkillLabel.setVisibility(View.GONE);
            mSkillSearchView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);

            // for zero state we reqiure to be able to create lists and skils
            if (mDataManager != null && mDataManager.hasSkills()) {
                mSkillsList.setVisibility(View.VISIBLE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mSkillsList.setVisibility(View.GONE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the pending assignments as JSON and relies on mDataManager and mItem being set. The
     * saving dialog is dismissed on both success and failure.
     */
    public void updateSkills() {
        if (mApiCallback != null) mApiCallback.cancel();

        final MaterialDialog savingDialog = DialogUtils.showSavingDialog(getActivity());

        mApiCallback = new NetworkAdaptor.APICallback<ItemResponse>() {

            @Override
            public void success(ItemResponse response) {
                savingDialog.dismiss();

                mItem.numAssessments += mDataManager.getAssessmentUpdates().getDelta();
                // The event is posted before the activity finishes, so listeners see the change
                // while this screen is still closing.
                AppConfig.getInstance().getEventBus().post(new AssignSkillDialogActivity.TaggedSkillsDidChangeEvent());

                // The server's copy of the item supplies the final assessments and count.
                Item serverItem = response.item;
                mItem.assessments = serverItem.assessments;
                mItem.numAssessments = serverItem.numAssessments;

                Intent intent = new Intent();
                intent.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
                // The caller receives the updated item under UPDATED_ITEM_KEY.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                savingDialog.dismiss();

                DialogUtils.showApiError(getActivity(), error);
            }
        };

        String classId = Session.getInstance().getClassObject().classId;
        NetworkAdaptor.updateItemAssessments(classId,mItem.itemId,mDataManager.getAssessmentUpdates().toJson(),mApiCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save search and data manager
        outState.putSerializable(CONSTANT_DATA_MANAGER, mDataManager);
        // Saves the query as plain text; an empty field is stored as an empty string, which the
        // blank check on restore ignores.
        outState.putString(CONSTANT_SEARCH_QUERY, mSkillSearchView.getQuery().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled so no callback touches the views or the activity after the fragment is destroyed.
        if(mApiCallback != null) mApiCallback.cancel();
    }

    /**
     * Returns null before any data has loaded; otherwise returns the pending assignment changes
     * that updateSkills would send.
     */
    public AssignSkillListSectionedDataManager.SkillAssignmentsHolder getAssignedSkills() {
        if(mDataManager == null) return null;
        return mDataManager.getAssessmentUpdates();
    }

    /**
     * Only the result code is checked. A created or edited skill forces a fresh load, passing its
     * id so the list scrolls to it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of a created skill
        if (resultCode == ViewEditCreateSkillDialogActivity.CREATED_OR_UPDATED_SKILL_RESULT_CODE) {
            String skillId = data.getStringExtra("UPDATED_SKILL_ID");
            loadSkillLists(skillId, true);
        }
    }

    @Override
    public void refreshList(ArrayList<String> currentAssignedSkillsOrLists) {
        // Redraws the visible rows so they show the new tag states without building a new adapter.
        mSkillsList.invalidateViews();
    }

    /**
     * The adapter calls this after each filter pass. When nothing matches, the list is replaced by
     * the empty-filter view; otherwise the list returns.
     */
    @Override
    public void updateViewsAfterFilter(boolean isFilterEmpty) {
        // check if layouts should be changed
        if (isFilterEmpty){
            mSkillsList.setVisibility(View.GONE);
            mEmptyFilterView.setVisibility(View.VISIBLE);
        } else {
            mSkillsList.setVisibility(View.VISIBLE);
            mEmptyFilterView.setVisibility(View.GONE);
        }
    }
}
