/*
 * Shows one prompt and, unless the view mode is DETAIL_VIEW_ONLY, its assignee responses in a
 * grid, with an approval footer for teachers. A PromptDetailsPresenter does the loading and the
 * prompt actions. It reports back through willReload/didReload/didFailToReloadWithError and the
 * will/did/didFail callbacks below, which toggle the spinner, list, footer and loading dialog.
 * Menu taps and child-activity results feed back into the presenter or into reload(). The mPrompt
 * and mDidChangeApprovalStatusOfResponse fields persist across these calls. updateResultIntent()
 * turns them into the activity result before the screen finishes.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptDetailsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptViewHolder;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptDetailsPresenter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptGetStudentLinkDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderPromptDialog;

public class PromptDetailsActivity extends PromptViewCallbackAbstractImpl.PromptViewActivity implements PromptDetailsPresenter.PromptDetailsCallback, PromptViewLayout.PromptViewCallback, PromptDetailsAdapter.PromptDetailsAdapterCallback, QuickEditFolderPromptDialog.EditFolderPromptDialogCallback {

    /**
     * Intent extra keys read in onCreate; PROMPT_KEY and
     * PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY are also written into the result intent.
     */
    public static final String PROMPT_ID_KEY = "PROMPT_ID_KEY";
    public static final String PROMPT_SHOW_RESPONSES_KEY = "PROMPT_SHOW_RESPONSES_KEY";
    public static final String PROMPT_KEY = "RESULT_KEY_PROMPT";
    public static final String PROMPT_VIEW_MODE_KEY = "PROMPT_VIEW_MODE_KEY";
    public static final String PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY = "PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY";

    private PromptDetailsPresenter mPromptDetailsPresenter;
    /**
     * Prompt shown in the title and returned as the result. It is null when the screen was opened
     * with only an id, until the first didReload sets it.
     */
    private Prompt mPrompt;
    private PromptViewLayout.ViewMode mPromptViewMode;
    private boolean mShowResponses;

    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Set only by the pull gesture, so willReload leaves the current grid on screen instead of
     * swapping it for the spinner; cleared on reload success or failure.
     */
    private boolean mIsPullingToRefresh;

    private RecyclerView mPromptAndResponsesRecyclerView;
    private PromptDetailsApprovalFooterLayout mApprovalFooterLayout;

    private View mProgressView;

    private PromptDetailsAdapter mPromptDetailsAdapter;

    private QuickEditFolderPromptDialog mQuickEditFolderPromptDialog;
    /**
     * Once true it stays true for the life of the screen and is reported to the caller through
     * updateResultIntent.
     */
    private boolean mDidChangeApprovalStatusOfResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prompt_details);

        mProgressView = findViewById(R.id.prompts_progress_bar);
        Intent intent = getIntent();
        mPrompt = (Prompt) intent.getSerializableExtra(PROMPT_KEY);
        // A passed Prompt wins; PROMPT_ID_KEY is read only when PROMPT_KEY is absent.
        String promptId = mPrompt != null ? mPrompt.promptId : (String) intent.getSerializableExtra(PROMPT_ID_KEY);
        mPromptViewMode = (PromptViewLayout.ViewMode) intent.getSerializableExtra(PROMPT_VIEW_MODE_KEY);
        // Callers must supply a Boolean under this key, since the cast result is unboxed into a
        // primitive field.
        mShowResponses = (Boolean) intent.getSerializableExtra(PROMPT_SHOW_RESPONSES_KEY);

        // With only an id passed, mPrompt is still null here, so the title stays empty until
        // didReload.
        refreshCenterTitleText();

        mApprovalFooterLayout = (PromptDetailsApprovalFooterLayout) findViewById(R.id.prompt_details_approval_footer);

        // Must run before the adapter is set and before the pull-to-refresh setup, because it
        // assigns mPromptAndResponsesRecyclerView.
        setupGridRecyclerView();
        mPromptDetailsAdapter = new PromptDetailsAdapter(this, this, mPromptViewMode);
        mPromptAndResponsesRecyclerView.setAdapter(mPromptDetailsAdapter);

        // The presenter keeps this activity as its callback; it must exist before reload() and the
        // pull-to-refresh listener use it.
        mPromptDetailsPresenter = new PromptDetailsPresenter(promptId, mShowResponses, this);

        mPtrFrameLayout = findViewById(R.id.material_style_ptr_frame);

        // The pull path calls the presenter directly, so unlike reload() it does not hide the
        // footer first.
        PullToRefreshFragmentUtils.setup(this, mPromptAndResponsesRecyclerView, mPtrFrameLayout, (view) -> {
            mIsPullingToRefresh = true;
            mPromptDetailsPresenter.reload();
            return null;
        });

        reload();

        setToolbarDismissButtonListener(v -> onBackPressed());
    }

    @Override
    protected void onDestroy() {
        // Presenter cleanup runs before the activity's own teardown.
        mPromptDetailsPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onEditFolderDialogDidUpdatePrompt(final Prompt prompt, Set<Tag> tags) {
        NetworkAdaptor.editPromptFolderTags(prompt, tags, new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error responseError) {
                mQuickEditFolderPromptDialog.dismiss();
                DialogUtils.showApiError(PromptDetailsActivity.this, responseError);
            }

            @Override
            public void success(PromptResponse responseObject) {
                mPrompt = prompt;
                mQuickEditFolderPromptDialog.dismiss();
                reload();
            }
        });
    }

    @Override
    protected void onPause() {
        // getChildCount counts only the attached child views, so audio is paused only in prompt
        // cells currently laid out.
        final int count = mPromptAndResponsesRecyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            final RecyclerView.ViewHolder holder =  mPromptAndResponsesRecyclerView.getChildViewHolder(mPromptAndResponsesRecyclerView.getChildAt(i));
            if  (holder instanceof PromptViewHolder)
                ((PromptViewHolder) holder).pauseAudio();
        }
        super.onPause();
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller would not
        // receive it.
        updateResultIntent();
        super.onBackPressed();
    }

    private void reload() {
        // The footer starts hidden; didReload shows it again only when a teacher has unapproved
        // responses.
        setApprovalFooterLayoutHidden(true);
        mPromptDetailsPresenter.reload();
    }

    @Override
    public void willReload() {
        // A pull-to-refresh already shows its own indicator, so only a normal reload hides the
        // grid and shows the spinner.
        if (!mIsPullingToRefresh) {
            setProgressSpinnerHidden(false);
            setRecyclerViewHidden(true);
            setApprovalFooterLayoutHidden(true);
        }
    }

    @Override
    public void didReload() {
        mIsPullingToRefresh = false;
        // Ends the pull indicator on every reload completion, whether or not a pull started it.
        mPtrFrameLayout.refreshComplete();

        final Prompt prompt = mPromptDetailsPresenter.getPrompt();

        // In DETAIL_VIEW_ONLY mode only the prompt is shown and the footer is left in whatever
        // state it was in.
        if (mPromptViewMode == PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY) {
            mPromptDetailsAdapter.updateWithPrompt(prompt);
        } else {
            List<PromptAssigneeStatusResponse> assigneeStatusResponses = mPromptDetailsPresenter.getAssigneeStatusResponses();

            mPromptDetailsAdapter.updateWithPromptAndAssigneeResponses(prompt, assigneeStatusResponses);

            // Example: four assignee responses with two unapproved give numUnapprovedResponses =
            // 2, so a teacher sees the footer with a count of 2.
            final int numUnapprovedResponses = PromptsUtils.getUnapprovedResponsesFromAssigneeStatusResponses(assigneeStatusResponses).size();

            // The footer appears only in a teacher session with at least one unapproved response.
            // Otherwise it is hidden.
            if (Session.getInstance().isTeacherSession() && numUnapprovedResponses > 0) {
                setApprovalFooterLayoutHidden(false);
                mApprovalFooterLayout.setResponseCount(numUnapprovedResponses);
            } else {
                setApprovalFooterLayoutHidden(true);
            }
        }

        // The freshly loaded prompt replaces the passed one, so the title and result reflect
        // server data.
        mPrompt = prompt;

        refreshCenterTitleText();

        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
    }

    @Override
    public void didFailToReloadWithError(NetworkAdaptor.Error error) {
        // The spinner is hidden on failure, the list is made visible again and the error is shown.
        mIsPullingToRefresh = false;
        mPtrFrameLayout.refreshComplete();

        setProgressSpinnerHidden(true);
        setRecyclerViewHidden(false);
        DialogUtils.showApiError(this, error);
    }

    private void setProgressSpinnerHidden(boolean isHidden) {
        // GONE rather than INVISIBLE, so hidden views take no layout space.
        mProgressView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    private void setRecyclerViewHidden(boolean isHidden) {
        mPromptAndResponsesRecyclerView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Showing the footer also gives the grid bottom padding of feed_approval_view_height, so its
     * last row can scroll clear of the footer; hiding removes all padding.
     */
    private void setApprovalFooterLayoutHidden(boolean isHidden) {
        if (isHidden) {
            mApprovalFooterLayout.setVisibility(View.GONE);
            mPromptAndResponsesRecyclerView.setPadding(0, 0, 0, 0);
        } else {
            mApprovalFooterLayout.setVisibility(View.VISIBLE);
            final int padding = getResources().getDimensionPixelSize(R.dimen.feed_approval_view_height);
            mPromptAndResponsesRecyclerView.setPadding(0, 0, 0, padding);
        }
    }

    private void setupGridRecyclerView() {
        mPromptAndResponsesRecyclerView = (RecyclerView) findViewById(R.id.prompt_responses_recycler_view);
        final Resources resources = getResources();
        final int spanCount = resources.getInteger(R.integer.prompts_response_grid_span_count);
        // Example: with a span count of 3, position 0 (the prompt) fills all 3 columns, and
        // positions 1, 2 and 3 share the next row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        // The prompt header spans the full row; responses take one cell each
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });

        GridEqualSpaceItemDecoration decoration = new GridEqualSpaceItemDecoration((int) resources.getDimension(R.dimen.prompt_response_grid_recyclerview_margin));
        mPromptAndResponsesRecyclerView.addItemDecoration(decoration);
        mPromptAndResponsesRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Sets RESULT_OK only when there is a prompt to return or an approval change to report.
     * Otherwise no result is set. The intent carries the prompt whenever mPrompt is non-null.
     */
    private void updateResultIntent() {
        Integer resultCode = null;
        final Intent intent = new Intent();
        if (mPrompt != null) {
            intent.putExtra(PROMPT_KEY, mPrompt);
            resultCode = Activity.RESULT_OK;
        }
        if (mDidChangeApprovalStatusOfResponse) {
            intent.putExtra(PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY, true);
            resultCode = Activity.RESULT_OK;
        }

        if (resultCode != null) {
            this.setResult(resultCode, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Completes the upgrade branch of editPrompt: after Plus starts, the prompt that
        // editPrompt placed in the promo intent is opened in the editor.
        if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE && resultCode == PlusPromoActivity.PLUS_STARTED_RESULT) {
            if (data.hasExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA")) {
                Prompt prompt = (Prompt) data.getSerializableExtra(PROMPT_KEY);
                PromptViewUtils.startEditPromptActivityForResult(this, prompt);
            }
        }

        // For these request codes, data is read without a null check, so callers returning
        // RESULT_OK must send an intent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_ITEM_ACTIVITY_RESULT) {
                // An item approved or sent back from the item screen is recorded for the result;
                // the grid is reloaded either way.
                boolean didApproveOrSendBackResponse = data.getBooleanExtra(
                        "ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY", false);
                if (didApproveOrSendBackResponse) {
                    mDidChangeApprovalStatusOfResponse = true;
                }
                reload();
            } else if (requestCode == Constants.REQUEST_CODE_RESPOND_TO_PROMPT) {
                reload();
            } else if (requestCode == Constants.REQUEST_CODE_EDIT_PROMPT) {
                // An edited prompt updates the header and title in place without a reload.
                mPrompt = (Prompt) data.getSerializableExtra(PROMPT_KEY);
                mPromptDetailsAdapter.updateWithPrompt(mPrompt);
                refreshCenterTitleText();
            } else if (requestCode == Constants.REQUEST_CODE_EDIT_ITEM) {
                reload();
            }
        } else if (resultCode == Constants.RESULT_ITEM_DELETED) {
            Item item = (Item) data.getSerializableExtra(Constants.DELETED_ITEM_KEY);
            mLoadingDialog = PromptViewUtils.showDeletePromptResponseLoadingDialog(this);
            mPromptDetailsPresenter.rejectOrDeleteItemResponse(item, this, Session.getInstance().getClassObject().classId);
            mDidChangeApprovalStatusOfResponse = true;
        }
    }


    @Override
    protected String getToolbarCenterTitle() {
        // A null title is returned while no prompt is known.
        return mPrompt != null ? mPrompt.name : null;
    }

    @Override
    public void willArchivePrompt() {
        // Archive, unarchive and delete each show a loading dialog first. Their did* callbacks
        // close the screen; their failure callbacks only dismiss the dialog and show a toast.
        mLoadingDialog = PromptViewUtils.showArchivePromptLoadingDialog(this);
    }

    @Override
    public void didArchivePrompt(Prompt prompt) {
        mPrompt = prompt;
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void didFailToArchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showArchivePromptFailedToast(this);
    }

    @Override
    public void willUnarchivePrompt() {
        showLoadingDialog(false);
    }

    @Override
    public void didUnarchivePrompt(Prompt prompt) {
        // Unarchive shares the finish path with archive and delete, returning the updated prompt.
        mPrompt = prompt;
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void didFailToUnarchivePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showUnarchivePromptFailedToast(this);
    }

    /**
     * Builds the result before finish so the caller learns of the change. After a delete, mPrompt
     * is still the last loaded prompt.
     */
    private void handleDidDeleteOrArchivePrompt() {
        dismissLoadingDialog();
        updateResultIntent();
        finish();
    }

    @Override
    public void willDeletePrompt() {
        mLoadingDialog = PromptViewUtils.showDeletePromptLoadingDialog(this);
    }

    @Override
    public void didDeletePrompt() {
        handleDidDeleteOrArchivePrompt();
    }

    @Override
    public void didFailToDeletePrompt(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        PromptViewUtils.showDeletePromptFailedToast(this);
    }

    @Override
    public void didLoadPromptDetails(Prompt prompt) {
        dismissLoadingDialog();
        PromptViewUtils.startEditPromptActivityForResult(this, prompt);
    }

    @Override
    public void didFailToLoadPromptDetails(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo promptShareInfo) {
        dismissLoadingDialog();
        PromptViewUtils.showSharePromptAlertDialog(this, promptShareInfo);
    }

    public void didTapApproveResponses(View view) {
        // Asks for confirmation using the count last set on the footer, then approves every
        // response through the presenter.
        PromptViewUtils.showApproveAllPromptResponsesDialog(this, mApprovalFooterLayout.getResponseCount(), v -> mPromptDetailsPresenter.approveAllItemResponses(PromptDetailsActivity.this));
    }

    @Override
    public void didApproveAllItemResponses() {
        mDidChangeApprovalStatusOfResponse = true;
        reload();
    }

    @Override
    public void didFailToApproveAllItemResponses() {
        reload();
    }

    @Override
    public void didRejectOrDeleteItemResponse() {
        dismissLoadingDialog();
        mDidChangeApprovalStatusOfResponse = true;
        reload();
    }

    @Override
    public void didFailToRejectOrDeleteItemResponse() {
        dismissLoadingDialog();
        PromptViewUtils.showRejectPromptResponseFailedToast(this);
    }

    @Override
    public void didSelectGridCellItem(Item item) {
        final Intent intent = new Intent(this, ItemActivity.class);
        intent.putExtra("ITEM_ID_KEY", item.id());
        intent.putExtra("IN_BLOG_MODE", false);
        // The item screen's result arrives in onActivityResult under
        // REQUEST_CODE_ITEM_ACTIVITY_RESULT.
        startActivityForResult(intent, Constants.REQUEST_CODE_ITEM_ACTIVITY_RESULT);
    }

    /**
     * Either loads full prompt details and then opens the editor through didLoadPromptDetails, or
     * launches the Plus promo carrying the prompt and an edit flag that onActivityResult reads
     * back after an upgrade.
     */
    private void editPrompt(final Prompt prompt) {
        final PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        final Intent upgradeActivityIntent = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.EDIT_MULTIPAGE_ACTIVITY, plusInfo);

        if (PlusPromoActivity.shouldSkipUpgradeModalForPrompt(plusInfo, upgradeActivityIntent, prompt)) {
            showLoadingDialog(false);
            mPromptDetailsPresenter.loadPromptDetails(prompt.promptId);
        } else {
            upgradeActivityIntent.putExtra(PROMPT_KEY, prompt);
            upgradeActivityIntent.putExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
            this.startActivityForResult(upgradeActivityIntent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        }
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
    public void handleDidTapRespondForPrompt(Prompt prompt) {
        PromptViewUtils.startInResponseToPromptAddItemsActivityForResult(this, prompt);
    }

    @Override
    public void handleDidTapThumbnailForPrompt(final Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(this, prompt);
    }

    @Override
    public void handleDidTapMoreOptionsForPrompt(final Prompt prompt, View view) {
        PopupMenu menu;
        // Presenter calls below take only the id captured here, not the prompt object.
        final String promptId = prompt.promptId;

        menu = PromptViewUtils.getMoreOptionsMenuForPrompt(this, view, prompt, true);

        // The edit-folders entry returns false; every other known entry returns true. Archive and
        // delete wait for a confirmation dialog, while unarchive runs at once.
        menu.setOnMenuItemClickListener(item -> {
            View.OnClickListener onClickListener;
            switch(item.getItemId()) {
                case R.id.action_prompt_print:
                    mPromptDetailsPresenter.exportPromptToPdf(promptId, this);
                    return true;
                case R.id.action_prompt_edit_folders:
                    mQuickEditFolderPromptDialog = new QuickEditFolderPromptDialog(PromptDetailsActivity.this, prompt, PromptDetailsActivity.this);
                    mQuickEditFolderPromptDialog.show();
                    return false;
                case R.id.action_prompt_edit:
                    editPrompt(prompt);
                    return true;
                case R.id.action_prompt_legacy_share:
                    showLoadingDialog(false);
                    // The second argument is the inverse of the prompt's bookmarked state.
                    mPromptDetailsPresenter.fetchPromptShareInfo(promptId, !prompt.isBookmarked());
                    return true;
                case R.id.action_prompt_student_link:
                    PromptGetStudentLinkDialog dialog = new PromptGetStudentLinkDialog(PromptDetailsActivity.this, promptId);
                    dialog.show();
                    return true;
                case R.id.action_prompt_archive:
                    onClickListener = v1 -> mPromptDetailsPresenter.archivePrompt(promptId);
                    PromptViewUtils.showArchivePromptDialog(this, onClickListener);
                    return true;
                case R.id.action_prompt_unarchive:
                    mPromptDetailsPresenter.unarchivePrompt(promptId);
                    return true;
                case R.id.action_prompt_delete:
                    onClickListener = v12 -> mPromptDetailsPresenter.deletePrompt(promptId);
                    PromptViewUtils.showDeletePromptDialog(this, onClickListener);
                    return true;
                default:
                    return false;
            }
        });
        menu.show();
    }

    @Override
    public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String draftResponseId) {
        ItemController.editItem(draftResponseId, DraftItem.DraftItemMode.EDIT, this, null);
    }
}
