package seesaw.shadowpuppet.co.seesaw.family.feed.view;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Screen that lists the folders of a child's class for picking one. Driven by
 * ClassFoldersPresenterImpl; the rows report taps through onItemSelected.
 */
public interface ChildClassFoldersView extends EmptyStateView {

    void bindRecyclerView(RecyclerView.Adapter adapter);

    void updateUiOnFetchFoldersSuccess();

    void updateUiOnFetchFoldersFailure(NetworkAdaptor.Error error);

    void onItemSelected(Tag tag);
}
