/*
 * Shows the prompts feed as a paged, pull-to-refresh list that can be swapped for a calendar child
 * fragment, and filters it with a segmented toggle and an optional folder header. A
 * PromptsFeedPresenter owns the data and the network work. This fragment forwards user actions to
 * it and applies its will/did/fail callbacks to the adapter, the progress spinner, the loading
 * dialogs and the empty-state views. Filter changes, folder-tag changes, class-settings changes
 * and feed/calendar switches arrive as event-bus posts, so the fragment only reacts while
 * registered through refreshContent; cleanUp and onDestroy unregister it. onCreateView must run
 * first, because it builds the presenter, adapter and views that every other method uses.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.drakeet.materialdialog.MaterialDialog;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptViewHolder;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptsFeedAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.widget.SegmentedControl;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.LayoutUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptGetStudentLinkDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderPromptDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import seesaw.shadowpuppet.co.seesaw.views.VerticalSpaceItemDecoration;

public class PromptsFeedFragment extends PromptViewCallbackAbstractImpl.PromptViewFragment implements PromptsFeedPresenter.PromptsFeedCallback, SegmentedControl.SegmentedControlCallback, FilterHeaderLayout.FilterHeaderCallback, QuickEditFolderPromptDialog.EditFolderPromptDialogCallback, SelectFolderDialog.SelectFolderDialogCallbacks {

    /**
     * Tracks whether the calendar child fragment or the plain list is meant to be shown; it starts
     * as FEED in onCreate and is set from switcher events.
     */
    public enum ViewMode {FEED, CALENDAR};

    /**
     * The segmented filter toggle is shown and built only when at least this many filter types
     * exist, since a single segment has nothing to toggle between.
     */
    private static final int FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT = 2;

    private PtrFrameLayout mPtrFrameLayout;
    private RecyclerView mPromptsRecyclerView;
    private PromptsFeedAdapter mPromptsFeedAdapter;
    private FrameLayout mCalendarFragmentContainer;
  
    private View mProgressView;
    private ImageView mTeacherEmptyStateImageView;

    /**
     * Set only by the pull-to-refresh handler, so willReload can skip the full-screen spinner
     * while the pull indicator is already showing; didReload and didFailToReloadWithError clear
     * it.
     */
    private boolean mIsPullingToRefresh;
    private EmptyStatePresenter mEmptyStatePresenter;
    private PromptsFeedPresenter mPromptsFeedPresenter;

    private ViewMode mViewMode;
    private CalendarFragment mCalendarFragment;

    /**
     * Segment index i of the toggle maps to the element at index i of this list. Both
     * setupFilterToggleView and getFilterTypeForToggleSide rely on that order, and
     * refreshFilterToggleViewTabs replaces the list when PromptsUtils returns a different one.
     */
    private List<PromptsUtils.FilterType> mFilterTypes = PromptsUtils.getFilterTypes();
    private SegmentedControl mFilterSegmentedControl;
    private PromptFilterHeaderLayout mFilterHeaderLayout;
    private QuickEditFolderPromptDialog mQuickEditFolderPromptDialog;
    private SelectFolderDialog mSelectFolderDialog;

    /**
     * One loading dialog is shared by the archive, unarchive, delete, share and edit flows;
     * showing a new one replaces this reference, and dismissLoadingDialog nulls it.
     */
    private MaterialDialog mLoadingDialog;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment PromptsFeedFragment.
     */
    public static PromptsFeedFragment newInstance() {
        return new PromptsFeedFragment();
    }

    public PromptsFeedFragment() {
        // Required empty public constructor
    }

    // region Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment always starts in list mode; the calendar is only added when a switcher
        // event asks for it.
        mViewMode = ViewMode.FEED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_prompts_feed, container, false /* attachToRoot */);
        mFilterHeaderLayout = rootView.findViewById(R.id.prompts_feed_filter_header_layout);
        // Without the folder-filter feature flag the header is hidden and never configured, which
        // is why reload also checks the flag before refreshing it.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders")) {
            mFilterHeaderLayout.configWithParams(this, getSwitcherType());
            mFilterHeaderLayout.refreshLayout();
        } else {
            mFilterHeaderLayout.setVisibility(View.GONE);
        }

        mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);
        mProgressView = rootView.findViewById(R.id.prompts_progress_bar);
        mPromptsRecyclerView = (RecyclerView) rootView.findViewById(R.id.prompts_recycler_view);
        VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.cell_row_padding));
        mPromptsRecyclerView.addItemDecoration(verticalSpaceItemDecoration);
        mPromptsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging check
                if (mPromptsFeedPresenter != null && mPromptsFeedPresenter.canLoadMore()) {
                    RecyclerView.LayoutManager layoutManager = mPromptsRecyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
                    // Loads the next page once the last item is on screen. For example, with 10
                    // items, the first visible item at position 6 and 4 children laid out, 4 + 6
                    // >= 10 triggers loadMore.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        mPromptsFeedPresenter.loadMore();
                    }
                }
            }
        });
        mCalendarFragmentContainer = (FrameLayout) rootView.findViewById(R.id.fragment_container);

        mPromptsFeedAdapter = new PromptsFeedAdapter();
        mPromptsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPromptsRecyclerView.setAdapter(mPromptsFeedAdapter);

        PromptsUtils.FilterType promptsFilterType = Session.getInstance().getPromptsFilterType();
        // The presenter starts with the filter saved in the session, so the feed reopens on the
        // tab the user last chose.
        mPromptsFeedPresenter = new PromptsFeedPresenter(promptsFilterType, this);
        mPromptsFeedAdapter.setPromptViewCallback(this);
        mPromptsFeedAdapter.setFilterType(mPromptsFeedPresenter.getFilterType());
        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        // Marks the reload as a pull before calling reload, so willReload leaves the list visible
        // under the pull indicator instead of swapping in the spinner.
        PullToRefreshFragmentUtils.setup(getActivity(), mPromptsRecyclerView, mPtrFrameLayout, layout -> {
            mIsPullingToRefresh = true;
            reload();
            return null;
        });

        mFilterSegmentedControl = (SegmentedControl) rootView.findViewById(R.id.prompts_filter_segmented_control);
        mFilterSegmentedControl.setCallback(this);

        // The toggle is hidden unless the layout uses bottom tabs and there are at least two
        // filter types; its titles are only set up when it will be visible.
        boolean shouldHideFilterToggleView = shouldHideFilterToggleView();
        setFilterToggleViewHidden(shouldHideFilterToggleView);
        if (!shouldHideFilterToggleView) {
            setupFilterToggleView();
        }

        // Content loads immediately only when the prompts menu is already active; otherwise
        // refreshContent runs later, when this fragment is shown.
        if (Session.getInstance().getMenuType() == Session.MenuType.PROMPTS) {
            refreshContent();
        }

        return rootView;
    }

    /**
     * Refreshes the toggle titles before reloading, so reloadWithFilterType selects a segment
     * against the current filter list. It also registers for event-bus posts, which the filter and
     * mode handlers below need.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();
        if (!shouldHideFilterToggleView()) {
            refreshFilterToggleViewTabs();
        }
        safeEventBusRegister();
        reloadWithFilterType(Session.getInstance().getPromptsFilterType());
    }

    @Override
    public void onDestroy() {
        // The presenter is created in onCreateView, so it can be null if the view was never built.
        if (mPromptsFeedPresenter != null) {
            mPromptsFeedPresenter.onDestroy();
        }
        prepareTeacherEmptyStateViewForDestroy();
        safeEventBusUnregister();
        super.onDestroy();
    }

    // endregion

    // region Overrides

    @Override
    public void cleanUp() {
        // Pauses audio in every view holder currently attached to the list; recycled holders that
        // are off screen are not touched.
        for(int i = 0; i < mPromptsRecyclerView.getChildCount(); i++) {
            ((PromptViewHolder)mPromptsRecyclerView.getChildViewHolder(mPromptsRecyclerView.getChildAt(i))).pauseAudio();
        }
        if(mPromptsFeedPresenter != null) {
            // Clears the presenter's data and pushes the emptied list to the adapter, so the feed
            // is blank when it is shown again.
            mPromptsFeedPresenter.resetData();
            mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());
            mPromptsFeedAdapter.notifyDataSetChanged();
        }
        // Removes the calendar child fragment so the next view starts in list mode;
        // mCalendarFragment is nulled so setViewMode will add a fresh one.
        if(mCalendarFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mCalendarFragment);
            transaction.commit();
            mCalendarFragment = null;
        }
        safeEventBusUnregister();
        super.cleanUp();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles an OK result from the prompt-details screen; other request codes pass
        // through to the superclass call above.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS) {
            Session session = Session.getInstance();
            Prompt prompt = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");
            // For a teacher with a returned prompt, the feed is patched in place or the filter is
            // switched. Any other case, such as a student or a missing prompt, falls back to a
            // full reload.
            if (prompt != null && session.isTeacherSession()) {
                PromptsUtils.FilterType currentFilterType = mPromptsFeedPresenter.getFilterType();
                boolean promptDidGetArchivedInMultipageActivity = prompt.getState() == Prompt.State.ARCHIVED;
                // A prompt that left the archived state no longer belongs in the ARCHIVED tab. For
                // example, with the filter on ARCHIVED and the prompt now SHARED, it is removed
                // from the list.
                boolean promptDidGetUnarchivedInMultipageActivity = currentFilterType == PromptsUtils.FilterType.ARCHIVED && prompt.getState() != Prompt.State.ARCHIVED;
                if (promptDidGetArchivedInMultipageActivity || promptDidGetUnarchivedInMultipageActivity) {
                    mPromptsFeedPresenter.removePromptWithId(prompt.id());
                    updateFeedAdapterData();
                } else {
                    // Otherwise it moves the session to the tab where the prompt now lives,
                    // picking scheduled or shared by whether the prompt is scheduled for later.
                    if (prompt.isScheduledForLater()) {
                        session.setPromptFilterType(PromptsUtils.FilterType.SCHEDULED_FOR_LATER, true);
                    } else {
                        session.setPromptFilterType(PromptsUtils.FilterType.SHARED_TO_CLASS, true);
                    }
                }
            } else {
                reload();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open dialogs size themselves on creation, so they are asked to recompute their size
        // after a rotation or other configuration change.
        if (mSelectFolderDialog != null && mSelectFolderDialog.isShowing()) {
            mSelectFolderDialog.configureSize();
        }
        if (mQuickEditFolderPromptDialog != null && mQuickEditFolderPromptDialog.isShowing()) {
            mQuickEditFolderPromptDialog.configureSize();
        }
    }
    // endregion

    // region Event bus

    @Subscribe
    public void handleFeedCalendarModeDidChangeEvent(FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent e) {
        // Any switcher type other than CALENDAR is treated as FEED.
        mViewMode = (e.getType() == FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR) ? ViewMode.CALENDAR : ViewMode.FEED;
        setViewMode(mViewMode);
    }

    @Subscribe
    public void handlePromptFilterDidChange(PromptsUtils.FilterType filterType) {
        reloadWithFilterType(filterType);
    }

    @Subscribe
    public void handlePromptFolderFilterDidChange(FeedFilters.FeedFiltersPromptTagDidChangeEvent e) {
        reload();
        // The adapter is notified straight away so rows redraw for the new folder before the
        // reload's result arrives.
        mPromptsFeedAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent e) {
        reload();
    }

    // endregion
    
    // region Callback methods

    @Override
    public void handleDidTapRespondForPrompt(Prompt prompt) {
        PromptViewUtils.startInResponseToPromptAddItemsActivityForResult(getActivity(), prompt);
    }

    @Override
    public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String draftPath) {
        ItemController.editItem(draftPath, DraftItem.DraftItemMode.EDIT, getActivity(), null);
    }

    @Override
    public void handleDidTapReviewForPrompt(Prompt prompt) {
        startActivityForResult(PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true), Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
    }

    @Override
    public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(getActivity(), prompt);
    }

    @Override
    public void handleDidTapBackgroundView(Prompt prompt) {
        startActivityForResult(PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true), Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
    }
    
    @Override
    public void handleDidTapMoreOptionsForPrompt(Prompt prompt, View anchorView) {
        Activity activity = getActivity();
        PopupMenu popupMenu = PromptViewUtils.getMoreOptionsMenuForPrompt(activity, anchorView, prompt, true);
        final String promptId = prompt.promptId;
        // Returning true marks the menu item as handled. The archive and delete actions first show
        // a confirmation dialog, and the presenter call runs only from its confirm callback.
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            int id = item.getItemId();

            switch (id) {
                case R.id.action_prompt_edit:
                    editPrompt(prompt);
                    return true;

                case R.id.action_prompt_archive:
                    PromptViewUtils.showArchivePromptDialog(activity, (arg) -> mPromptsFeedPresenter.archivePrompt(promptId));
                    return true;

                case R.id.action_prompt_unarchive:
                    mPromptsFeedPresenter.unarchivePrompt(promptId);
                    return true;

                case R.id.action_prompt_edit_folders:
                    // Kept in a field so onConfigurationChanged can resize it and the
                    // folder-update callback can dismiss it.
                    mQuickEditFolderPromptDialog = new QuickEditFolderPromptDialog(getActivity(), prompt, this);
                    mQuickEditFolderPromptDialog.show();
                    break;

                case R.id.action_prompt_legacy_share:
                    // The loading dialog is dismissed by whichever share callback the presenter
                    // calls, success or failure.
                    showLoadingDialog();
                    mPromptsFeedPresenter.fetchPromptShareInfo(promptId, false);
                    return true;
                case R.id.action_prompt_student_link:
                    new PromptGetStudentLinkDialog(activity, promptId).show();
                    return true;
                
                case R.id.action_prompt_print:
                    mPromptsFeedPresenter.exportPromptToPdf(promptId, activity);
                    return true;

                case R.id.action_prompt_delete: {
                    PromptViewUtils.showDeletePromptDialog(activity, (arg) -> mPromptsFeedPresenter.deletePrompt(promptId));
                    return true;
                }
                
                default:
                    return false;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
        return PromptViewUtils.defaultShouldHideMoreOptionsButtonForPrompt(prompt);
    }

    @Override
    public void handleDidTapEditForPrompt(Prompt prompt) {
        editPrompt(prompt);
    }

    @Override
    public void willLoadMore() {
        // No-op
    }

    @Override
    public void didLoadMore() {
        updateFeedAdapterData();
    }

    @Override
    public void didFailToLoadMore(NetworkAdaptor.Error e) {
        Toast.makeText(getActivity(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void willReload() {
        // A pull-to-refresh already shows its own indicator, so the spinner and hidden list are
        // only used for reloads that were not started by a pull.
        if (!mIsPullingToRefresh) {
            setProgressSpinnerHidden(false);
            setRecyclerViewHidden(true);
        }
    }

    @Override
    public void didReload() {
        mIsPullingToRefresh = false;
        // Ends the pull indicator whether or not a pull started this reload, then restores the
        // list and decides whether an empty state is needed.
        mPtrFrameLayout.refreshComplete();
        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
        updateFeedAdapterData();
        // Must run after updateFeedAdapterData, because it reads the adapter's item count to
        // choose between an empty state and the list.
        handleEmptyStates();
    }

    @Override
    public void didFailToReloadWithError(NetworkAdaptor.Error e) {
        // On failure the spinner is hidden and the recycler view is shown again.
        mIsPullingToRefresh = false;
        // Unlike didReload, the adapter data and empty states are left untouched here.
        mPtrFrameLayout.refreshComplete();
        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
    }

    @Override
    public void willArchivePrompt() {
        // Unarchive, share and edit use the generic loading dialog, while archive and delete use
        // their own loading dialogs; each success or failure callback dismisses it.
        mLoadingDialog = PromptViewUtils.showArchivePromptLoadingDialog(getActivity());
    }

    @Override
    public void didArchivePrompt(Prompt prompt) {
        dismissLoadingDialog();
        updateFeedAdapterData();
    }

    @Override
    public void didFailToArchivePrompt(NetworkAdaptor.Error e) {
        dismissLoadingDialog();
        PromptViewUtils.showArchivePromptFailedToast(getActivity());
    }

    @Override
    public void willUnarchivePrompt() {
        showLoadingDialog();
    }

    @Override
    public void didUnarchivePrompt(Prompt prompt) {
        dismissLoadingDialog();
        updateFeedAdapterData();
    }

    @Override
    public void didFailToUnarchivePrompt(NetworkAdaptor.Error e) {
        dismissLoadingDialog();
        PromptViewUtils.showUnarchivePromptFailedToast(getActivity());
    }

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo shareInfo) {
        dismissLoadingDialog();
        PromptViewUtils.showSharePromptAlertDialog(getActivity(), shareInfo);
    }

    @Override
    public void willDeletePrompt() {
        mLoadingDialog = PromptViewUtils.showDeletePromptLoadingDialog(getActivity());
    }

    @Override
    public void didDeletePrompt() {
        dismissLoadingDialog();
        // A delete triggers a full reload rather than patching the adapter, which also
        // re-evaluates the empty state.
        reload();
    }

    @Override
    public void didFailToDeletePrompt(NetworkAdaptor.Error e) {
        dismissLoadingDialog();
        PromptViewUtils.showDeletePromptFailedToast(getActivity());
    }

    @Override
    public void didLoadPromptDetails(Prompt prompt) {
        dismissLoadingDialog();
        // Completes the flow started by editPrompt, which showed the loading dialog before asking
        // the presenter for details.
        PromptViewUtils.startEditPromptActivityForResult(getActivity(), prompt);
    }

    @Override
    public void didFailToLoadPromptDetails(NetworkAdaptor.Error e) {
        dismissLoadingDialog();
        Toast.makeText(getActivity(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didSelectSegment(int segmentPosition) {
        // Posts the chosen filter type instead of reloading directly; handlePromptFilterDidChange
        // receives it and reloads, and other subscribers can react to the same post.
        AppConfig.getInstance().getEventBus().post(getFilterTypeForToggleSide(segmentPosition));
    }

    @Override
    public void onEditFolderDialogDidUpdatePrompt(Prompt prompt, Set<Tag> updatedTags) {
        // Both outcomes dismiss the quick-edit dialog; only success reloads the feed, and failure
        // shows the API error.
        NetworkAdaptor.editPromptFolderTags(prompt, updatedTags, new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse response) {
                mQuickEditFolderPromptDialog.dismiss();
                reload();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                mQuickEditFolderPromptDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }
        });
    }

    @Override
    public void onFilterButtonClicked() {
        mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
        mSelectFolderDialog.show();
    }

    @Override
    public void onClearFiltersButtonClicked() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // The clear button has two roles: with no folder selected it opens the folder picker,
        // otherwise it clears the selected folder without reloading here.
        if (feedFilters.getPromptFeedTag() == null) {
            mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
            mSelectFolderDialog.show();
        } else {
            feedFilters.setPromptFeedTag(null);
        }
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // Only updates the session's feed filters and closes the picker; no reload is started from
        // this method.
        feedFilters.setPromptFeedTag(tag);
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {
        // The listener is set before dismissing, so the folder editor opens only after the picker
        // has fully closed.
        mSelectFolderDialog.setOnDismissListener(another -> {
            Intent intent = new Intent(getActivity(), EditFolderActivity.class);
            getActivity().startActivity(intent);
        });
        mSelectFolderDialog.dismiss();
    }

    //endregion

    // region Private methods

    private void prepareTeacherEmptyStateViewForDestroy() {
        if (mTeacherEmptyStateImageView != null) {
            // Cancels any pending image load into the empty-state thumbnail, so the loader does
            // not write into a view that is being discarded.
            ImageLoader.getInstance().cancelDisplayTask(mTeacherEmptyStateImageView);
            mTeacherEmptyStateImageView = null;
        }
    }

    private void handleEmptyStates() {
        Session session = Session.getInstance();
        // An empty adapter selects an empty state by role: teachers get a tappable view that opens
        // the prompt library, and students get a message keyed to the current filter.
        if (mPromptsFeedAdapter.getItemCount() == 0) {
            if (session.isTeacherSession()) {
                Activity activity = getActivity();
                View emptyStateView = PromptsUtils.getEmptyStateViewForGrade(activity);
                mTeacherEmptyStateImageView = (ImageView) emptyStateView.findViewById(R.id.prompt_empty_state_prompt_thumbnails);
                emptyStateView.setOnClickListener(view -> {
                    activity.startActivityForResult(new Intent(activity, PromptLibraryActivity.class), Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
                });
                // Copies the refresh layout's parameters so the empty state takes the same
                // position, then insets it on all four sides by the empty-state margin.
                RelativeLayout.LayoutParams layoutParams = LayoutUtils.copy((RelativeLayout.LayoutParams) mPtrFrameLayout.getLayoutParams());
                int margin = (int) activity.getResources().getDimension(R.dimen.prompt_feed_empty_state_margin);
                layoutParams.setMargins(margin, margin, margin, margin);
                emptyStateView.setLayoutParams(layoutParams);
                // In calendar menu mode the calendar empty state is shown and the calendar
                // container is hidden. Otherwise the feed empty state is displayed.
                // removeEmptyState makes the container visible again.
                if (session.getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
                    // if displaying the calendar, then we show a separate empty state message
                    mEmptyStatePresenter.displayEmptyState(EmptyState.Type.TEACHER_NO_PROMPTS_IN_CALENDAR_FEED, mPtrFrameLayout);
                    mCalendarFragmentContainer.setVisibility(View.GONE);
                } else {
                    mEmptyStatePresenter.displayEmptyState(EmptyState.Type.TEACHER_NO_PROMPTS_IN_FEED, emptyStateView, mPtrFrameLayout);
                }
            } else {
                // A student filter other than IN_PROGRESS or DONE falls through to the TO_DO
                // message.
                PromptsUtils.FilterType filterType = mPromptsFeedPresenter.getFilterType();
                switch (filterType) {
                    case IN_PROGRESS:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_IN_PROGRESS_IN_FEED, mPtrFrameLayout);
                        break;

                    case DONE:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_DONE_IN_FEED, mPtrFrameLayout);
                        break;

                    case TO_DO:
                    default:
                        mEmptyStatePresenter.displayEmptyState(EmptyState.Type.STUDENT_NO_PROMPTS_TO_DO_IN_FEED, mPtrFrameLayout);
                        break;
                }
            }
        } else {
            // Removing the empty state also cancels the teacher image load and shows the calendar
            // container again.
            removeEmptyState();
        }
    }

    private void updateFeedAdapterData() {
        // Only replaces the adapter's data; empty-state handling is left to the callers that need
        // it.
        mPromptsFeedAdapter.setPromptsData(mPromptsFeedPresenter.getPromptsData());
    }

    private void setRecyclerViewHidden(boolean hidden) {
        mPromptsRecyclerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
    
    private void setProgressSpinnerHidden(boolean hidden) {
        mProgressView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void removeEmptyState() {
        prepareTeacherEmptyStateViewForDestroy();
        mEmptyStatePresenter.removeEmptyState();
        // Undoes the hiding done by handleEmptyStates in calendar menu mode.
        mCalendarFragmentContainer.setVisibility(View.VISIBLE);
    }

    private void editPrompt(final Prompt prompt) {
        final PlusInfo info = Session.getInstance().getPlusInfo();
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PlusPromoActivity.DisplayContentType.EDIT_MULTIPAGE_ACTIVITY, info);
        // When the upgrade modal can be skipped, it fetches full prompt details and edits once
        // didLoadPromptDetails fires. Otherwise it opens the promo screen with the prompt and a
        // flag to edit after upgrading.
        if (PlusPromoActivity.shouldSkipUpgradeModalForPrompt(info, intent, prompt)) {
            showLoadingDialog();
            mPromptsFeedPresenter.loadPromptDetails(prompt.promptId);
        } else {
            intent.putExtra("RESULT_KEY_PROMPT", prompt);
            intent.putExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
            startActivityForResult(intent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        }
    }

    private void showLoadingDialog() {
        mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
    }

    private void dismissLoadingDialog() {
        // Null-checked and then nulled, so a second call, or a call with no dialog shown, does
        // nothing.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void reloadWithFilterType(PromptsUtils.FilterType filterType) {
        // The presenter gets the new filter before reload so the fetch uses it; the toggle and
        // adapter are then synced to the same filter.
        mPromptsFeedPresenter.setPromptFilterType(filterType);
        reload();
        if (!shouldHideFilterToggleView()) {
            mFilterSegmentedControl.setSelectedSegment(getPromptFilterSideForFilterType(filterType));
        }
        mPromptsFeedAdapter.setFilterType(filterType);
    }

    private void reload() {
        // Clears any old empty state first so it does not stay on screen while the presenter
        // reloads; didReload decides afresh.
        removeEmptyState();
        mPromptsFeedPresenter.reload();
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders")) {
            mFilterHeaderLayout.refreshLayout();
        }
    }

    /**
     * Every path builds one child-fragment transaction and commits it with a fade.
     */
    private void setViewMode(ViewMode mode) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        switch (mode) {
            case CALENDAR:
            {
                // CALENDAR acts as a toggle: a calendar already shown is removed, otherwise a new
                // PromptCalendarFragment is added into the container.
                if (mCalendarFragment != null) {
                    transaction.remove(mCalendarFragment);
                    mCalendarFragment = null;
                } else {
                    mCalendarFragment = PromptCalendarFragment.newInstance();
                    transaction.add(R.id.fragment_container, mCalendarFragment);
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                break;
            }

            case FEED:
                // Switching back to the feed removes any calendar and then runs refreshContent,
                // which re-registers for events and reloads with the session filter.
                if (mCalendarFragment != null) {
                    transaction.remove(mCalendarFragment);
                    mCalendarFragment = null;
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

                refreshContent();
                break;

            default:
                break;
        }
    }

    private FeedItemsAndCalendarModeSwitcher.SwitcherType getSwitcherType() {
        // Only the calendar menu type makes the header start on the calendar side; every other
        // menu type starts on the feed.
        if (Session.getInstance().getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
            return FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR;
        }
        return FeedItemsAndCalendarModeSwitcher.SwitcherType.FEED;
    }

    private boolean shouldHideFilterToggleView() {
        return !AppUtils.isBottomTabLayout(getActivity()) || mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT;
    }

    private void setFilterToggleViewHidden(boolean hidden) {
        mFilterSegmentedControl.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setupFilterToggleView() {
        // Guards the index mapping in getFilterTypeForToggleSide, which also requires at least two
        // filters.
        if (mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT) {
            throw new AssertionError("Must have at least two filters to set up the prompts feed filter toggle view");
        }

        // Titles are built in list order, so segment i shows the label of the filter at index i.
        List<String> segmentTitles = new ArrayList<>();
        for (PromptsUtils.FilterType filterType : mFilterTypes) {
            segmentTitles.add(getString(filterType.getStringId()));
        }

        String[] segmentTitlesArray = new String[segmentTitles.size()];
        mFilterSegmentedControl.setElementTitles(segmentTitles.toArray(segmentTitlesArray));
    }

    private PromptsUtils.FilterType getFilterTypeForToggleSide(int side) {
        if (mFilterTypes.size() < FILTER_TOGGLE_VIEW_MIN_ELEMENT_COUNT) {
            throw new AssertionError("Must have multiple filters for getFilterTypeForToggleSide to be called");
        }
        // The side is used as a direct list index. For example, side 1 with filter types [TO_DO,
        // IN_PROGRESS, DONE] gives IN_PROGRESS.
        return mFilterTypes.get(side);
    }

    /**
     * Maps a filter to its segment position, with several filter types sharing each position. For
     * example, ARCHIVED selects side 2 and SCHEDULED_FOR_LATER selects side 1.
     */
    private int getPromptFilterSideForFilterType(PromptsUtils.FilterType filterType) {
        switch (filterType) {
            case DONE:
            case ARCHIVED:
                return 2;

            case IN_PROGRESS:
            case ALL:
            case SCHEDULED_FOR_LATER:
                return 1;

            case NEEDS_RESPONSE:
            case TO_DO:
            case SHARED_TO_CLASS:
                return 0;

            default:
                // Any filter type not listed above fails fast instead of selecting a wrong
                // segment.
                throw new AssertionError("Invalid filter type");
        }
    }

    public void refreshFilterToggleViewTabs() {
        // The segments are rebuilt only when PromptsUtils returns a different filter list from the
        // one cached, so repeated refreshes keep the existing titles.
        if (!mFilterTypes.equals(PromptsUtils.getFilterTypes())) {
            mFilterTypes = PromptsUtils.getFilterTypes();
            setupFilterToggleView();
        }
    }

    // endregion
}
