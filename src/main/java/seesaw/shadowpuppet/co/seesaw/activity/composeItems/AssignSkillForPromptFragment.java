/*
 * Lets a user pick the skills to tag a prompt with. It reads the prompt, any preselected skill
 * ids, the class id and a library flag from its arguments. It then either fetches the skill lists
 * over the network or, after recreation, reuses a saved data manager. The skills are shown in a
 * searchable list through an adapter that receives this fragment as its tag-update and
 * empty-filter handler. The data manager holds the current selection, so a reload after creating
 * or editing a skill keeps the user's ticks and scrolls to that skill. A fetch cut off by onStop
 * is started again in onStart, and updateSkills hands the selected ids back as the activity
 * result.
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
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignSkillDataAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AssignSkillForPromptFragment extends Fragment
    implements java.io.Serializable, AssignSkillDataAdapter.SkillTagUpdateHandler,
               AssignSkillDataAdapter.AssignSkillEmptyFilterCallback {
    
    /**
     * Argument keys, written by getBundle and putArgumentsForInstance and read back in
     * onActivityCreated.
     */
    private static final String CONSTANT_ASSIGN_SKILLS_PROMPT_TAG = "CONSTANT_ASSIGN_SKILLS_PROMPT_TAG";
    private static final String CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS = "CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS";
    private static final String CONSTANT_ASSIGN_SKILLS_CLASS_TAG = "CONSTANT_ASSIGN_SKILLS_CLASS_TAG";
    private static final String CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY = "CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY";

    /**
     * Keys for the saved-instance bundle; restored at the start of onActivityCreated.
     */
    public static final String CONSTANT_DATA_MANAGER = "mDataManager";
    public static final String CONSTANT_SEARCH_QUERY = "mSearchQuery";
    private static final int REQUEST_CODE_CREATE_EDIT_SKILL = 159;

    private Prompt mPrompt;
    private List<String> mPreselectedSkills;
    private String mClassId;
    private boolean mIsInsidePromptLibrary;
    private AssignSkillListSectionedDataManager mDataManager;
    private AssignSkillDataAdapter mAssignSkillAdapter;
    private String mSearchQuery;
    private String mCreatedOrUpdatedSkillId;
    /**
     * Pending scroll target; -1 means no scroll, and didLoadData sets it back to -1 after each
     * load.
     */
    private int mScrollToPos = -1;
    
    private SearchView mSkillSearchView;
    private TextView mNewSkillLabel;
    private ListView mSkillsList;
    private View mLoadingView;
    private View mEmptyView;
    private View mEmptyFilterView;

    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Set in onStop only when a fetch was cancelled while the loading view was still visible, so
     * onStart knows to fetch again.
     */
    private boolean mFetchCancelledOnStop;
    
    /**
     * Notified through refreshList whenever the adapter reports a change in the tagged skills.
     */
    public interface TagSkillCallback extends java.io.Serializable {
        void didUpdateTaggedSkills(ArrayList<String> skills);
    }
    private TagSkillCallback mCallback;
    
    /**
     * Stores only the prompt and class id, so onActivityCreated falls back to the prompt's own
     * skill ids and the library flag reads as false. The class id is put as a Serializable but is
     * a String, so getString reads it back.
     */
    public static Bundle getBundle(Prompt prompt, String classId) {
        Bundle args = new Bundle();
        args.putSerializable(CONSTANT_ASSIGN_SKILLS_PROMPT_TAG, prompt);
        args.putSerializable(CONSTANT_ASSIGN_SKILLS_CLASS_TAG, classId);
        return args;
    }

    /**
     * Fills a caller-supplied bundle; a null preselectedSkills list makes onActivityCreated use
     * the prompt's skill ids instead.
     */
    public static void putArgumentsForInstance(Bundle bundle,
        Prompt prompt, ArrayList<String> preselectedSkills, String classId,
        boolean isInsidePromptLibrary) {

        bundle.putSerializable(
            CONSTANT_ASSIGN_SKILLS_PROMPT_TAG, prompt);
        bundle.putStringArrayList(
            CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS, preselectedSkills);
        bundle.putSerializable(
            CONSTANT_ASSIGN_SKILLS_CLASS_TAG, classId);
        bundle.putBoolean(
            CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY, isInsidePromptLibrary);
    }

    public static AssignSkillForPromptFragment newInstance(Bundle data) {
        AssignSkillForPromptFragment fragment = new AssignSkillForPromptFragment();
        fragment.setArguments(data);
        return fragment;
    }
    
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_skills, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // A recreated fragment takes the saved manager and query here; the query is applied later
        // in loadSkillListsFromCache, once an adapter exists.
        if (savedInstanceState != null) {
            mDataManager = (AssignSkillListSectionedDataManager)savedInstanceState.getSerializable(CONSTANT_DATA_MANAGER);
            mSearchQuery = savedInstanceState.getString(CONSTANT_SEARCH_QUERY, null);
        }
        
        // Views are looked up through the activity, so the inflated layout must already be
        // attached, which holds by the time onActivityCreated runs.
        mLoadingView = getActivity().findViewById(R.id.loading_view);
        mEmptyView = getActivity().findViewById(R.id.empty_view);
        mEmptyFilterView = getActivity().findViewById(R.id.empty_filter_view);
        mSkillsList = (ListView)getActivity().findViewById(R.id.skills_list);

        // read the fragment arguments
        Bundle args = getArguments();
        // The arguments and the prompt must be present: the prompt supplies the fallback skill ids
        // and the prompt id for the fetch.
        mPrompt = (Prompt)args.getSerializable(CONSTANT_ASSIGN_SKILLS_PROMPT_TAG);
        mPreselectedSkills = args.getStringArrayList(CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS);
        if (mPreselectedSkills == null) {
            mPreselectedSkills = mPrompt.getSkillIds();
        }
        mClassId = args.getString(CONSTANT_ASSIGN_SKILLS_CLASS_TAG);
        mIsInsidePromptLibrary = args.getBoolean(CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY, false);


        // setup "Add Skill" button
        mNewSkillLabel = (TextView)getActivity().findViewById(R.id.new_label);
        mNewSkillLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the skill dialog in CREATE mode with no skill; a created skill comes back
                // through onActivityResult, which reloads the list.
                startActivityForResult(ViewEditCreateSkillDialogActivity.getIntent(getActivity(),
                                                                                   null,
                                                                                   ViewEditCreateSkillDialogActivity.Mode.CREATE,
                                                                                   mIsInsidePromptLibrary),
                                       REQUEST_CODE_CREATE_EDIT_SKILL);
            }
        });

        mSkillSearchView = (SearchView)getActivity().findViewById(R.id.skill_search);
        mSkillSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering happens on every text change, so submit adds nothing and the
                // SearchView's default handling is left in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // first initialize data from data manager
                if (mAssignSkillAdapter == null && mDataManager != null) {
                    loadSkillListsFromCache();
                }
                
                // filter the list by the query
                if (mAssignSkillAdapter != null) {
                    mAssignSkillAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        
        mSkillSearchView.setIconified(false);
        mSkillSearchView.requestFocus();
        ViewUtils.SearchViewUtils.setQueryTextSize(mSkillSearchView, 14);
        // fetch data from API if not yet exist
        if (mDataManager == null) {
            loadSkillLists(mCreatedOrUpdatedSkillId);
        } else {
            loadSkillListsFromCache();
        }
    }

    /**
     * Cancels any pending fetch so that its success cannot swap out the adapter built here over
     * the existing manager. The saved query is applied once and then cleared, so later cache loads
     * do not apply it again.
     */
    private void loadSkillListsFromCache() {

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        
        mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), this, this, this, mDataManager, true);
        mSkillsList.setAdapter(mAssignSkillAdapter);
        didLoadData();
        if (StringUtils.isNotEmptyOrBlank(mSearchQuery)) {
            // Passing true for submit still goes through onQueryTextChange, which filters the new
            // adapter.
            mSkillSearchView.setQuery(mSearchQuery, true);
        }
        mSearchQuery = null;
    }
    
    /**
     * The scroll id is kept in a field so that didLoadData and a restart from onStart can both use
     * it.
     */
    public void loadSkillLists(final String scrollId) {

        setLoading(true);
        // cancel any pending API call
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        mCreatedOrUpdatedSkillId = scrollId;

        mApiCallback = new NetworkAdaptor.APICallback<SkillListsResponse>() {
            @Override
            public void success(SkillListsResponse response) {
                // keep the user's current tags across the reload
                if (mDataManager != null) {
                    mPreselectedSkills = mDataManager.getSelectedSkillIds();
                }
                // order the skills into hierarchy
                mDataManager = new AssignSkillListSectionedDataManager(response);
                // mark the preselected skills as assessed but not updated
                for (String skillId : mPreselectedSkills) {
                    mDataManager.updateAssessment(skillId, 0, false);
                }

                // construct the ListView
                mAssignSkillAdapter = new AssignSkillDataAdapter(getActivity(), AssignSkillForPromptFragment.this, AssignSkillForPromptFragment.this, AssignSkillForPromptFragment.this, mDataManager, true);
                mSkillsList.setAdapter(mAssignSkillAdapter);
                // show the list and scroll to the created or updated skill
                didLoadData();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Clearing the loading state leaves any previous manager on screen, or shows the
                // empty view if there is none.
                DialogUtils.showApiError(getActivity(), error);
                setLoading(false);
            }
        };

        NetworkAdaptor.getSkillsTagsListForPrompt(mClassId, mPrompt.promptId, true, mApiCallback);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only the result code is checked. The skill id may be missing, in which case the reload
        // happens without a scroll.
        if (resultCode == ViewEditCreateSkillDialogActivity.CREATED_OR_UPDATED_SKILL_RESULT_CODE) {
            String skillId = data.getStringExtra("UPDATED_SKILL_ID");
            loadSkillLists(skillId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The manager is null if no fetch has finished yet; on restore that null leads
        // onActivityCreated to fetch again.
        savedInstanceState.putSerializable(CONSTANT_DATA_MANAGER, mDataManager);
        savedInstanceState.putString(CONSTANT_SEARCH_QUERY, mSkillSearchView.getQuery().toString());
    }

    /**
     * Needs a loaded manager. The selected ids are returned under the prompt argument key and the
     * host activity is finished.
     */
    public void updateSkills() {
        Intent i = new Intent();
        i.putStringArrayListExtra(CONSTANT_ASSIGN_SKILLS_PROMPT_TAG, mDataManager.getSelectedSkillIds());
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @Override
    public void refreshList(ArrayList<String> taggedSkills) {
        if (mCallback != null) {
            mCallback.didUpdateTaggedSkills(taggedSkills);
        }
        mSkillsList.invalidateViews();
    }

    /**
     * Turns the remembered skill id into a list position. For example, with mScrollToPos at -1 and
     * the skill at position 12, max gives 12 and the list scrolls there. If the lookup gives -1,
     * there is no scroll.
     */
    private void didLoadData() {
        setLoading(false);

        if (mCreatedOrUpdatedSkillId != null) {
            mScrollToPos = Math.max(mScrollToPos, mDataManager.getPositionInList(mCreatedOrUpdatedSkillId));
        }

        if (mScrollToPos > -1) {
            ListViewUtils.smoothScrollToPosition(mSkillsList, mScrollToPos);
        }
        mScrollToPos = -1; // reset after scrolling
    }

    /**
     * While loading, only the spinner shows. Afterwards, a missing or skill-less manager shows the
     * empty view with just the new-skill label; otherwise the list, label and search box show.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            mLoadingView.setVisibility(View.VISIBLE);
            mSkillsList.setVisibility(View.GONE);
            mNewSkillLabel.setVisibility(View.GONE);
            mSkillSearchView.setVisibility(View.GONE);

        } else {
            mLoadingView.setVisibility(View.GONE);
            if (mDataManager == null || !mDataManager.hasSkills()) {
                mSkillsList.setVisibility(View.GONE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mSkillsList.setVisibility(View.VISIBLE);
                mNewSkillLabel.setVisibility(View.VISIBLE);
                mSkillSearchView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateViewsAfterFilter(boolean dataEmpty) {
        if (dataEmpty) {
            mSkillsList.setVisibility(View.GONE);
            mEmptyFilterView.setVisibility(View.VISIBLE);
        } else {
            mSkillsList.setVisibility(View.VISIBLE);
            mEmptyFilterView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mFetchCancelledOnStop) {
            mFetchCancelledOnStop = false;
            loadSkillLists(mCreatedOrUpdatedSkillId);
        }
    }

    @Override
    public void onStop() {
        // A fetch still loading here is cancelled and started again on the next onStart.
        if (mApiCallback != null) {
            // A fetch that already finished has hidden the loading view, so cancelling its
            // callback here does not mark it for a restart.
            mFetchCancelledOnStop = mLoadingView.getVisibility() == View.VISIBLE;
            mApiCallback.cancel();
        }
        super.onStop();
    }
    
    /**
     * Returns null until the first load finishes.
     */
    public AssignSkillListSectionedDataManager.SkillAssignmentsHolder getAssignedSkills() {
        if (mDataManager == null) {
            return null;
        }
        return mDataManager.getAssessmentUpdates();
    }
    
    public void setCallback(TagSkillCallback callback) {
        mCallback = callback;
    }
}
