/*
 * Callbacks the remove-children presenter and adapter use to drive the screen: binding the
 * adapter, reporting a tapped child, and updating the UI after a fetch, a removal or a failed
 * network call.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface RemoveChildrenView {

    void bindRecyclerView(RecyclerView.Adapter adapter);

    void onItemSelected(Child child);

    void updateUiOnFetchChildrenSuccess();

    void updateUiOnNetworkCallFailure(NetworkAdaptor.Error error);

    void updateUiOnRemoveChildSuccess(RecyclerView.Adapter adapter, int position);
}
