/*
 * Declares the callbacks a classes screen provides for its presenter: reporting a selected class
 * with its child, reacting to success or failure of fetching classes, and binding a list adapter,
 * on top of the empty-state view contract.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface JournalsClassesFragmentView extends EmptyStateView {
    void onItemSelected(ChildClass childClass, Child child);

    void updateUiOnFetchClassesFailure(NetworkAdaptor.Error error);

    void updateUiOnFetchClassesSuccess();

    void bindRecyclerView(RecyclerView.Adapter adapter);
}
