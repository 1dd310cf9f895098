/*
 * Loads the family's children, either from the person held by Session or from the network, wraps
 * them in a RemoveChildAdapter, and sends removal requests. Every outcome is reported to a
 * RemoveChildrenView. Both network methods build a callback, register it with the
 * NetworkPresenterImpl base through setNetworkAdapterCallback, and then start the request. A
 * fetched list is written back to the session's person, so a later visit can take the cached path.
 * mAdapter is only set once a non-empty list has been bound.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.util.Log;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.FamilyInfoChildrenResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class RemoveChildrenPresenterImpl extends NetworkPresenterImpl implements RemoveChildrenPresenter {

    private final String LOG_TAG = RemoveChildrenPresenterImpl.class.getSimpleName();

    private final RemoveChildrenView mView;
    /**
     * Its objects list is handed to the adapter, so the presenter and the adapter read the same
     * list.
     */
    private APIObjectList<Child> mChildrenList;
    private RemoveChildAdapter mAdapter;

    public RemoveChildrenPresenterImpl(RemoveChildrenView view) {
        mView = view;
    }

    private void bindRecyclerView() {
        mAdapter = new RemoveChildAdapter(mChildrenList.objects, mView);
        mView.bindRecyclerView(mAdapter);
    }

    private void populateChildrenAdapter() {
        // With no children no adapter is created or bound, so the recycler view shows no rows and
        // mAdapter stays unset.
        if (mChildrenList == null || mChildrenList.size() <= 0) {
            return;
        }

        bindRecyclerView();
    }

    @Override
    public void fetchChildren() {
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<FamilyInfoChildrenResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                Log.d(LOG_TAG, "fetchChildren failed");
                mView.updateUiOnNetworkCallFailure(error);
            }

            @Override
            public void success(FamilyInfoChildrenResponse familyInfoChildrenResponse) {
                Log.d(LOG_TAG, "fetchChildren Success");
                mChildrenList = familyInfoChildrenResponse.children;
                Session.getInstance().getPerson().setFamilyChildrenList(mChildrenList);
                populateChildrenAdapter();
                mView.updateUiOnFetchChildrenSuccess();
            }
        };

        // The callback is registered with the base presenter before the request starts.
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getFamilyConnectedChildren(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void removeChild(Child child) {
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mView.updateUiOnNetworkCallFailure(error);
            }

            @Override
            public void success(EmptyResponse emptyResponse) {
                // The index is found before Session.removeFamilyChild runs, while the child is
                // still listed, so it is the row position the adapter showed.
                int index = mChildrenList.findIndex(child);
                Session.getInstance().removeFamilyChild(child);
                mView.updateUiOnRemoveChildSuccess(mAdapter, index);
            }
        };

        setNetworkAdapterCallback(callback);
        NetworkAdaptor.removeChildFromParent(child.id(), callback);
    }

    @Override
    public void showCachedChildren() {
        mChildrenList = Session.getInstance().getPerson().getFamilyChildrenList();
        populateChildrenAdapter();
    }
}
