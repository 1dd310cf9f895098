package seesaw.shadowpuppet.co.seesaw.family.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Interface for adapters that supply sticky header views.
 */
public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Provides the id, which is used to group items in the recycler view under the same header.
     *
     * @param position the item position
     * @return The id of the grouped item
     */
    long getStickyHeaderId(int position);

    /**
     * Creates a new ViewHolder with its view.
     *
     * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
     */
    VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Binds the data for the given position to the given view holder.
     *
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    void onBindViewHolder(VH holder, int position);
}
