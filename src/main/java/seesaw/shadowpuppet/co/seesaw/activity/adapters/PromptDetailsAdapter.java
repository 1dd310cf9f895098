/*
 * Drives a RecyclerView that shows one prompt at position 0 followed by one grid cell per assignee
 * status response. Position 0 always uses the prompt details view type, bound with the prompt and
 * the view mode fixed at construction; every later position maps to response index position - 1.
 * updateWithPrompt refreshes only the header row, while updateWithPromptAndAssigneeResponses
 * replaces both fields and refreshes everything. Tapping a grid cell reports that response's most
 * recent item to the adapter callback, and recycled grid cells are reset through prepareForReuse.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.views.PromptAssigneeResponseLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class PromptDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // region Interfaces
    public interface PromptDetailsAdapterCallback {
        public void didSelectGridCellItem(Item item);
    }
    // endregion

    // region Constants and Constructor
    private static final int VIEW_HOLDER_TYPE_PROMPT_DETAILS = 0;
    private static final int VIEW_HOLDER_TYPE_GRID_RESPONSE = 1;

    /**
     * The prompt view callback is attached to each header layout when it is created, and the view
     * mode is reused on every header bind.
     */
    public PromptDetailsAdapter(PromptDetailsAdapterCallback callback,
                                PromptViewLayout.PromptViewCallback promptViewCallback,
                                PromptViewLayout.ViewMode viewMode) {
        mPromptDetailsCallback = callback;
        mPromptViewCallback = promptViewCallback;
        mViewMode = viewMode;
    }
    // endregion

    // region Member Data
    private Prompt mPrompt;
    private PromptViewLayout.PromptViewCallback mPromptViewCallback;
    private PromptViewLayout.ViewMode mViewMode;
    private PromptDetailsAdapterCallback mPromptDetailsCallback;
    /**
     * Null means responses have not been supplied, and then only the header row is shown.
     */
    private List<PromptAssigneeStatusResponse> mPromptAssigneeStatusResponses;
    // endregion

    // region RecyclerView.ViewHolders
    private static class PromptAssigneeResponseGridCellViewHolder extends RecyclerView.ViewHolder {

        private PromptAssigneeResponseGridCellViewHolder(View view) {
            super(view);

            mAssigneeResponseLayout = (PromptAssigneeResponseLayout) view;
        }

        // region Member Data
        private PromptAssigneeStatusResponse mStatusResponse;
        private PromptAssigneeResponseLayout mAssigneeResponseLayout;
        // endregion

        // region Helper Methods
        private PromptAssigneeResponseLayout getAssigneeResponseLayout() {
            return mAssigneeResponseLayout;
        }

        private PromptAssigneeStatusResponse getStatusResponse() {
            return mStatusResponse;
        }

        private void prepareForReuse() {
            mAssigneeResponseLayout.prepareForReuse();
        }

        /**
         * Stores the response before handing it to the layout, so getStatusResponse matches what
         * the cell shows.
         */
        private void setAssigneeStatusResponse(PromptAssigneeStatusResponse promptAssigneeStatusResponse) {
            mStatusResponse = promptAssigneeStatusResponse;
            mAssigneeResponseLayout.updateWithResponse(promptAssigneeStatusResponse);
        }
        // endregion
    }
    // endregion

    // region Public Helper Methods
    public void updateWithPrompt(Prompt prompt) {
        mPrompt = prompt;
        notifyItemChanged(0);
    }

    /**
     * Both fields are replaced by reference and every row is rebound, since the count and all
     * cells may have changed.
     */
    public void updateWithPromptAndAssigneeResponses(Prompt prompt, List<PromptAssigneeStatusResponse> promptAssigneeStatusResponses) {
        mPrompt = prompt;
        mPromptAssigneeStatusResponses = promptAssigneeStatusResponses;
        notifyDataSetChanged();
    }
    // endregion

    // region RecyclerView.Adapter Overrides
    @Override
    public int getItemCount() {
        // With a prompt and no responses the count is 1; with a list of 3 responses it is 4, one
        // header plus three cells. When a list is set, the header is counted even if the prompt is
        // null.
        if (mPromptAssigneeStatusResponses == null) {
            return (mPrompt == null) ? 0 : 1;
        } else {
            return mPromptAssigneeStatusResponses.size() + 1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a grid cell.
        if (position == 0) {
            return VIEW_HOLDER_TYPE_PROMPT_DETAILS;
        } else {
            return VIEW_HOLDER_TYPE_GRID_RESPONSE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's view type is the one it was created with, so each cast below matches the
        // holder's class.
        switch (holder.getItemViewType()) {
            case VIEW_HOLDER_TYPE_PROMPT_DETAILS:
                PromptViewHolder promptViewHolder = (PromptViewHolder) holder;
                promptViewHolder.getPromptLayout().setPromptAndViewMode(mPrompt, mViewMode);
                break;
            case VIEW_HOLDER_TYPE_GRID_RESPONSE:
                PromptAssigneeResponseGridCellViewHolder gridCellViewHolder = (PromptAssigneeResponseGridCellViewHolder) holder;
                // The header takes position 0, so position 1 binds response 0.
                gridCellViewHolder.setAssigneeStatusResponse(mPromptAssigneeStatusResponses.get(position - 1));
                // Replaced on every bind; the listener reads the response from the holder when
                // tapped, not a value captured here.
                gridCellViewHolder.getAssigneeResponseLayout().setOnClickListener(view -> {
                    Item item = gridCellViewHolder.getStatusResponse().getMostRecentItem();
                    if (item != null) {
                        mPromptDetailsCallback.didSelectGridCellItem(item);
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_HOLDER_TYPE_PROMPT_DETAILS:
                // Built in code rather than inflated, and the prompt callback is attached once
                // here rather than on each bind.
                PromptViewLayout promptViewLayout = new PromptViewLayout(parent.getContext());
                promptViewLayout.setCallback(mPromptViewCallback);
                return new PromptViewHolder(promptViewLayout);
            case VIEW_HOLDER_TYPE_GRID_RESPONSE:
                PromptAssigneeResponseLayout promptAssigneeResponseLayout = new PromptAssigneeResponseLayout(parent.getContext());
                return new PromptAssigneeResponseGridCellViewHolder(promptAssigneeResponseLayout);
            default:
                // This should never happen.
                throw new AssertionError("Invalid view holder type for PromptDetailsAdapter");
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header holders get no reset here; only grid cells are prepared for reuse.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_HOLDER_TYPE_PROMPT_DETAILS:
                break;
            case VIEW_HOLDER_TYPE_GRID_RESPONSE:
                PromptAssigneeResponseGridCellViewHolder gridCellViewHolder = (PromptAssigneeResponseGridCellViewHolder) holder;
                gridCellViewHolder.prepareForReuse();
                break;
        }
    }
    // endregion
}
