/*
 * Fetches the folder tags for a class and child. It then either binds a new folder adapter to the
 * view or shows the no-folders empty state. fetchClassFolders builds a callback and registers it
 * with the base presenter so it can be cancelled. Only after that does it start the request. Only
 * the first tag list in the response is ever used.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

import android.util.Log;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.feed.adapter.ClassFoldersAdapter;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.ChildClassFoldersView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ClassFoldersPresenterImpl extends NetworkPresenterImpl implements ClassFoldersPresenter {

    final static String LOG_TAG = "ClassFoldersPresenterImpl";

    final String mChildId;
    final ChildClassFoldersView mView;
    final String mClassId;

    public ClassFoldersPresenterImpl(String classId, String childId, ChildClassFoldersView view) {
        mClassId = classId;
        mChildId = childId;
        mView = view;
    }

    private void populateAdapter(List<Tag> folderTagsList) {
        // A null list and an empty list both lead to the NO_FOLDERS_IN_CLASS empty state instead
        // of an adapter.
        if(folderTagsList != null && folderTagsList.size() > 0) {
            // A new adapter is built on each successful fetch and handed to the view to bind.
            final ClassFoldersAdapter mAdapter = new ClassFoldersAdapter(folderTagsList, mView);
            mView.bindRecyclerView(mAdapter);
        } else {
            mView.displayEmptyStateView(EmptyState.Type.NO_FOLDERS_IN_CLASS);
        }
    }

    @Override
    public void fetchClassFolders() {
        NetworkAdaptor.APICallback<TagsResponse> callback = new NetworkAdaptor.APICallback<TagsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mView.updateUiOnFetchFoldersFailure(error);
            }

            @Override
            public void success(TagsResponse result) {
                // The general success update runs before the adapter or empty state is set up.
                mView.updateUiOnFetchFoldersSuccess();
                Log.d(LOG_TAG,"taglists size = " + (result.tagLists != null ? result.tagLists.size() : 0));
                // Example: a response with two tag lists uses only index 0's tags.objects. A null
                // or empty tagLists, or a first list with null tags, falls to
                // populateAdapter(null) and so shows the empty state.
                if(result.tagLists != null && result.tagLists.size() > 0 && result.tagLists.get(0).tags != null) {
                    populateAdapter(result.tagLists.get(0).tags.objects);
                } else {
                    populateAdapter(null);
                }
            }
        };

        // The callback is registered before the request starts, so cancelAllRequests or onDestroy
        // can cancel it while the request is still pending.
        setNetworkAdapterCallback(callback);
        NetworkAdaptor.getFamilyChildClassFolders(mClassId, mChildId, callback);
    }

    @Override
    public void onDestroy() {
        // Delegates to the base presenter, which cancels any fetch callbacks still pending.
        super.onDestroy();
    }
}
