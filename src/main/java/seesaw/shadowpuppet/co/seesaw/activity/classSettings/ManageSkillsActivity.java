/*
 * Shows a searchable, pull-to-refresh list of skills, grouped into rows by
 * SkillListSectionedDataManager, or an empty state when there are none. Each successful fetch goes
 * to configAdapterWithDataManager. That builds a fresh adapter and calls didLoadData, which
 * re-applies the search text, scrolls to a remembered row and switches which views are shown.
 * Fetches come from first launch, pull-to-refresh, archive or unarchive, and a result from the
 * create/edit skill dialog. mScrollToPos and mCreatedOrUpdatedSkillId carry the scroll target
 * across one reload and are cleared once used. The fetched response and mScrollToPos survive
 * recreation through the saved instance state.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SkillListSectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.SkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * The adapter calls back into this activity through both interfaces: for archive and unarchive
 * requests from a row, and to report whether the filtered list came out empty.
 */
public class ManageSkillsActivity extends ToolbarBaseActivity implements SkillListSectionDataAdapter.SkillArchiveUnarchiveCallback,
                                                                        SkillListSectionDataAdapter.SkillFilterEmptyResultsCallback {

    //region Fields
    private ListView mListView;
    private SearchView mSkillSearchView;
    private PtrFrameLayout mPtrFrameLayout;
    private View mLoadingView;
    private TextView mNewSkillLabel;
    private TextView mEmptyFilterResultsView;

    /**
     * Null until the first successful fetch or a restore from saved state; replaced wholesale on
     * every successful fetch, never updated in place.
     */
    private SkillListSectionedDataManager mSkillRowsDataManager;
    private SkillListSectionDataAdapter mSkillListAdapter;

    /**
     * Holds only the most recent request, since each new request overwrites it; onStop cancels
     * just that one.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * -1 means no scroll is pending. Set by archive, unarchive or saved state, and reset to -1 by
     * didLoadData after each successful load with skills.
     */
    private int mScrollToPos = -1;
    /**
     * Set from the create/edit dialog result and read once by the next didLoadData to scroll to
     * that skill.
     */
    private String mCreatedOrUpdatedSkillId;
    //endregion

    private void configAdapterWithDataManager(){
        // A new adapter is built on every load, so a filter run on the old adapter is lost;
        // didLoadData re-applies the current query for that reason.
        mSkillListAdapter = new SkillListSectionDataAdapter(this, this,
                                                            this, mSkillRowsDataManager.getRows());
        mListView.setAdapter(mSkillListAdapter);

        didLoadData();
    }

    private void didLoadData() {
        EmptyStatePresenter emptyStatePresenter = new EmptyStatePresenterImpl();
        // Ends the pull-to-refresh spinner and the full-screen loading view on both branches, so
        // either load path can call this.
        mPtrFrameLayout.refreshComplete();
        mLoadingView.setVisibility(View.GONE);

        if (mSkillRowsDataManager.hasSkills()) {
            CharSequence searchString = mSkillSearchView.getQuery();
            if (StringUtils.isNotEmptyOrBlank(searchString)) {
                // Re-runs the search against the new adapter so the visible rows still match the
                // text in the search box.
                mSkillListAdapter.getFilter().filter(searchString);
            }

            if (mCreatedOrUpdatedSkillId != null) {
                // Subtracting 1 turns the list position into a row index by skipping the header.
                // Math.max keeps the larger of any pending target and this one: a skill at list
                // position 5 with no pending target gives max(-1, 4) = 4.
                this.mScrollToPos = Math.max(mScrollToPos, mSkillRowsDataManager.getPositionInList(mCreatedOrUpdatedSkillId) - 1 /* Header */);
            }
            mPtrFrameLayout.setVisibility(View.VISIBLE);
            mSkillSearchView.setVisibility(View.VISIBLE);

            emptyStatePresenter.removeEmptyState();

            if (mScrollToPos > -1) {
                ListViewUtils.smoothScrollToPosition(mListView, mScrollToPos);
            }
            // Cleared after use so a later pull-to-refresh does not scroll again.
            mScrollToPos = -1;
            mCreatedOrUpdatedSkillId = null;
        } else {
            // Resetting for the next loads
            mSkillSearchView.setQuery("", false /* we don't want to submit query */);
            mPtrFrameLayout.setVisibility(View.GONE);

            // With no skills the search box is hidden and the empty state is drawn into
            // content_layout in place of the list.
            emptyStatePresenter.displayEmptyState(EmptyState.Type.MANAGE_SKILLS_NO_SKILLS, findViewById(R.id.content_layout));
            mSkillSearchView.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh passes false so the current rows stay visible under the refresh header; the
     * other callers pass true to hide the list behind the loading view.
     */
    private void loadSkills(boolean showLoadingView) {
        if (showLoadingView) {
            mPtrFrameLayout.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        mApiCallback = new NetworkAdaptor.APICallback<SkillListsResponse>() {
            @Override
            public void failure(final NetworkAdaptor.Error error) {
                // On failure the list is shown again even if it was hidden, so any earlier rows
                // stay on screen behind the error dialog.
                mPtrFrameLayout.refreshComplete();
                mLoadingView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                DialogUtils.showApiError(ManageSkillsActivity.this, error);
            }

            @Override
            public void success(SkillListsResponse skillListsResponse) {
                mSkillRowsDataManager = new SkillListSectionedDataManager(skillListsResponse);
                configAdapterWithDataManager();
            }
        };
        NetworkAdaptor.getSkillLists(mApiCallback);
    }

    @Override
    public void archiveSkill(final String skillId) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.activity_manage_skills_archiving_skill), null);

        mApiCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManageSkillsActivity.this, error);
            }

            @Override
            public void success(EmptyResponse emptyResponse) {
                loadingDialog.dismiss();
                // The position is read from the old data manager before the reload, so the list
                // scrolls back to where the archived skill was, minus 1 for the header.
                mScrollToPos = mSkillRowsDataManager.getPositionInList(skillId) - 1 /* Header */;
                loadSkills(true /* Loading view */);
            }
        };

        // Replaces mApiCallback, so a skill fetch still running at this point can no longer be
        // cancelled by onStop.
        NetworkAdaptor.archiveSkill(skillId, mApiCallback);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_manage_skills);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any child returning the dialog's created-or-updated
        // code triggers a reload that scrolls to the returned skill.
        if (resultCode == ViewEditCreateSkillDialogActivity.CREATED_OR_UPDATED_SKILL_RESULT_CODE) {
            mCreatedOrUpdatedSkillId = data.getStringExtra("UPDATED_SKILL_ID");
            loadSkills(true /* Loading view */);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_skills);

        if (savedInstanceState != null) {
            // Rebuilds the rows from the saved response so the check at the end of onCreate skips
            // the network fetch.
            SkillListsResponse skillListsResponse = (SkillListsResponse) savedInstanceState.getSerializable("skillListsResponse");
            if (skillListsResponse != null) {
                mSkillRowsDataManager = new SkillListSectionedDataManager(skillListsResponse);
            }
            mScrollToPos = savedInstanceState.getInt("mScrollToPos", mScrollToPos);
        }

        mListView = (ListView) findViewById(R.id.skills_list);

        mSkillSearchView = (SearchView) findViewById(R.id.skill_search);
        mSkillSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // A query change can arrive while rows exist but no adapter has been built yet;
                // building it here gives the filter something to run on.
                if (mSkillListAdapter == null && mSkillRowsDataManager != null) {
                    configAdapterWithDataManager();
                }

                // Adapter is still null until the skills have loaded
                if (mSkillListAdapter != null) {
                    mSkillListAdapter.getFilter().filter(text);
                }
                // Returning true marks the change as handled by this listener.
                return true;
            }
        });
        // The search box starts expanded and focused rather than as an icon.
        mSkillSearchView.setIconified(false);
        mSkillSearchView.requestFocus();
        ViewUtils.SearchViewUtils.setQueryTextSize(mSkillSearchView, 16.0f);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        mLoadingView = findViewById(R.id.loading_view);

        mNewSkillLabel = (TextView) findViewById(R.id.new_label);

        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        // The Plus check runs once at creation, so the new-skill label's action stays fixed for
        // this activity's lifetime.
        if (plusInfo.isPlusEnabled()) {
            mNewSkillLabel.setOnClickListener(v -> {
                // Opens the dialog in create mode with no skill; a created skill comes back
                // through onActivityResult and triggers a reload.
                Intent createSkillActivity = ViewEditCreateSkillDialogActivity.getIntent(this, null, ViewEditCreateSkillDialogActivity.Mode.CREATE);
                startActivityForResult(createSkillActivity, Constants.REQUEST_CODE_CREATE_SKILL_REQUEST_CODE);
            });
        } else {
            mNewSkillLabel.setOnClickListener(v -> {
                Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.SKILLS, plusInfo);
                startActivity(intent);
            });
        }

        mEmptyFilterResultsView = (TextView) findViewById(R.id.empty_filter_results);

        // Pull-to-refresh refetches without the full-screen loading view.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, v -> {
            loadSkills(false /* Loading view */);
            return null;
        });

        if (mSkillRowsDataManager != null) {
            configAdapterWithDataManager();
        } else {
            loadSkills(true /* Loading view */);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSkillRowsDataManager != null) {
            // The raw response is saved rather than the rows, because onCreate rebuilds the data
            // manager from it.
            outState.putSerializable("skillListsResponse", mSkillRowsDataManager.getSkillListResponse());
        }
        outState.putInt("mScrollToPos", mScrollToPos);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A fetch shown behind the loading view was cancelled in onStop, so start it again.
        if (mLoadingView.getVisibility() == View.VISIBLE) {
            loadSkills(true /* Loading view */);
        }
    }

    @Override
    public void onStop() {
        if (mApiCallback != null) {
            // Cancels the latest request so its callback does not update views while the activity
            // is stopped; onRestart refetches if the loading view was still up.
            mApiCallback.cancel();
        }
        super.onStop();
    }

    @Override
    public void unarchiveSkill(final String skillId) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.activity_manage_skills_restoring_skill), null);

        mApiCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManageSkillsActivity.this, error);
            }

            @Override
            public void success(EmptyResponse emptyResponse) {
                loadingDialog.dismiss();
                // As in archiveSkill, the old position minus 1 for the header becomes the scroll
                // target for the reload.
                mScrollToPos = mSkillRowsDataManager.getPositionInList(skillId)- 1 /* Header */;
                loadSkills(true /* Loading view */);
            }
        };

        NetworkAdaptor.unarchiveSkill(skillId, mApiCallback);
    }

    @Override
    public void updateViewsAfterFilter(boolean shouldToggleEmptyView) {
        // True means the filter matched nothing: the no-results label replaces the list; false
        // restores the list.
        if (shouldToggleEmptyView) {
            mEmptyFilterResultsView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
        } else {
            mEmptyFilterResultsView.setVisibility(View.GONE);
            mPtrFrameLayout.setVisibility(View.VISIBLE);
        }
    }
}
