/*
 * Declares what the children presenter may call on its fragment: bind the list adapter, report a
 * chosen child, and show fetch success or failure, along with the inherited empty-state methods.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface JournalsChildrenFragmentView extends EmptyStateView {
    void bindRecyclerView(RecyclerView.Adapter mAdapter);

    void onItemSelected(Child child);

    void updateUiOnFetchChildrenFailure(NetworkAdaptor.Error error);

    void updateUiOnFetchChildrenSuccess();
}
