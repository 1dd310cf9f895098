/*
 * Declares the callbacks a child-class feed view offers: binding a list adapter, reacting to a
 * selected fragment name, and children-fetch results.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface FamilyJournalsChildClassFeedView {
    void bindRecyclerView(RecyclerView.Adapter mAdapter);

    void onItemSelected(String selectedFragment);

    void updateUiOnFetchChildrenFailure(NetworkAdaptor.Error error);

    void updateUiOnFetchChildrenSuccess();
}
