/*
 * Shows a flat list of prompts in a RecyclerView, one PromptViewLayout per row. The filter type
 * set by the caller picks each row's view mode at bind time, and the prompt callback is attached
 * when a row is created, so both should be set before rows are created or bound. Recycled rows are
 * reset through prepareForReuse.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils.FilterType;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout.PromptViewCallback;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout.ViewMode;

public class PromptsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // region Constructor
    public PromptsFeedAdapter() {
        // Starts empty so getItemCount works before any data is supplied.
        mPromptsData = new ArrayList<>();
    }
    // endregion

    // region Member Data
    private List<Prompt> mPromptsData;
    private FilterType mFilterType;
    private PromptViewCallback mPromptViewCallback;
    // endregion

    // region Public Helper Methods
    public List<Prompt> getPromptsData() {
        // Returns the adapter's own list, so changes made through it trigger no refresh.
        return mPromptsData;
    }

    /**
     * Does not notify; the new mode takes effect as rows are next bound.
     */
    public void setFilterType(FilterType filterType) {
        mFilterType = filterType;
    }

    public void setPromptViewCallback(PromptViewCallback callback) {
        mPromptViewCallback = callback;
    }

    public void setPromptsData(List<Prompt> promptsData) {
        // Kept by reference and must not be null, because getItemCount calls size on it.
        mPromptsData = promptsData;
        notifyDataSetChanged();
    }
    // endregion

    // region RecyclerView.Adapter Overrides
    @Override
    public int getItemCount() {
        return mPromptsData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PromptViewHolder promptViewHolder = (PromptViewHolder) holder;

        ViewMode viewMode;
        // Switching on a null enum throws NullPointerException, so setFilterType must run before
        // the first bind.
        switch(mFilterType) {
            case IN_PROGRESS:
                viewMode = ViewMode.FEED_IN_PROGRESS;
                break;
            case TO_DO:
                viewMode = ViewMode.FEED_TO_DO;
                break;
            case DONE:
                viewMode = ViewMode.FEED_DONE;
                break;
            // Every filter besides the three above uses the general feed mode.
            default:
                viewMode = ViewMode.FEED;
        }
        promptViewHolder.getPromptLayout().setPromptAndViewMode(mPromptsData.get(position), viewMode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PromptViewLayout promptViewLayout = new PromptViewLayout(parent.getContext());
        // The callback is captured when the row is created, so a later setPromptViewCallback does
        // not reach rows that already exist.
        promptViewLayout.setCallback(mPromptViewCallback);
        return new PromptViewHolder(promptViewLayout);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PromptViewHolder promptViewHolder = (PromptViewHolder) holder;
        promptViewHolder.prepareForReuse();
    }
    // endregion
}
