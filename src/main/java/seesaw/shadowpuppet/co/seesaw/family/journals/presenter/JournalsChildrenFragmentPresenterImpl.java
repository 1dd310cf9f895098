/*
 * Loads the family's connected children over the network and shows them on the fragment, either as
 * a bound list adapter or as an empty-state view. A successful fetch stores the list, tells the
 * view, then calls populateChildrenAdapter, which calls bindRecyclerView only for a non-empty
 * list. While resumed, the presenter is registered on the app event bus, so a refresh request with
 * reason 1 starts another fetch.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.presenter;

import android.util.Log;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.journals.adapter.JournalsChildrenAdapter;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.JournalsChildrenFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.FamilyInfoChildrenResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.EventBusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class JournalsChildrenFragmentPresenterImpl extends NetworkPresenterImpl implements JournalsChildrenFragmentPresenter {
    private final String LOG_TAG = JournalsChildrenFragmentPresenterImpl.class.getSimpleName();

    private JournalsChildrenFragmentView mView;
    /**
     * Set only by a successful fetch and null until then, so bindRecyclerView must not run before
     * the first success.
     */
    private APIObjectList<Child> mChildrenList;
    private JournalsChildrenAdapter mAdapter;

    public JournalsChildrenFragmentPresenterImpl(JournalsChildrenFragmentView view) {
        super();
        this.mView = view;
    }

    /*
     * JournalsChildrenFragmentPresenter Implementation
     */
    @Override
    public void bindRecyclerView() {
        // Builds a new adapter over the current list's objects on every call.
        mAdapter = new JournalsChildrenAdapter(mChildrenList.objects, mView);
        mView.bindRecyclerView(mAdapter);
    }

    @Override
    public void fetchChildren() {
        NetworkAdaptor.APICallback<FamilyInfoChildrenResponse> callback = new NetworkAdaptor.APICallback<FamilyInfoChildrenResponse>() {
            @Override
            public void success(FamilyInfoChildrenResponse response) {
                Log.d(LOG_TAG, "fetchChildren Success");
                mChildrenList = response.children;
                // The same list is stored on the session's person as well as kept in this
                // presenter.
                Session.getInstance().getPerson().setFamilyChildrenList(mChildrenList);
                mView.updateUiOnFetchChildrenSuccess();
                populateChildrenAdapter();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                Log.d(LOG_TAG, "fetchChildren failed");
                mView.updateUiOnFetchChildrenFailure(error);
            }
        };
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getFamilyConnectedChildren(callback);
    }

    @Subscribe
    public void handleDataRefreshRequest(EventBusUtils.DataRefreshRequest request) {
        Log.d(LOG_TAG, "handleDataRefreshRequest requestCode = " + request.getRequestReason());
        // Only reason code 1 reloads; any other reason is logged and ignored.
        if (request.getRequestReason() == 1) {
            fetchChildren();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // onPause and onResume unregister and register this presenter, so refresh requests are
        // handled only between a resume and the next pause.
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void populateChildrenAdapter() {
        // A null list (no success yet) and an empty one both show the no-connected-children state.
        // For example, size 0 goes here, while size 2 builds an adapter over both children.
        if (mChildrenList == null || mChildrenList.size() <= 0) {
            mView.displayEmptyStateView(EmptyState.Type.NO_CONNECTED_CHILDREN);
        } else {
            bindRecyclerView();
        }
    }
}
