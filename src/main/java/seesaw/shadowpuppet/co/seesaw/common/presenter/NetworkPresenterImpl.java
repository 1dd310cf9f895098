/*
 * A base presenter that holds its view-side callback through a weak reference. It also keeps weak
 * references to each network callback registered through it. Those requests can then be cancelled
 * one at a time, all together, or in onDestroy. onDestroy sets the list to null; after that,
 * registration is dropped silently, and cancelRequest only cancels the callback it is given.
 */
package seesaw.shadowpuppet.co.seesaw.common.presenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class NetworkPresenterImpl<C> implements NetworkPresenter {

    private WeakReference<C> mWeakCallback;
    private List<WeakReference<NetworkAdaptor.APICallback>> mCallbacks = new ArrayList<>();

    public NetworkPresenterImpl(C callback) {
        mWeakCallback = new WeakReference<>(callback);
    }

    public NetworkPresenterImpl() {}

    @Override
    public void onCreate() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void setNetworkAdapterCallback(NetworkAdaptor.APICallback callback) {
        if(mCallbacks != null) {
            mCallbacks.add(new WeakReference<>(callback));
        }
    }

    @Override
    public void cancelRequest(NetworkAdaptor.APICallback callback) {
        // A callback that is already cancelled is left where it is; nothing is removed from the
        // list.
        if(callback != null && !callback.isCancelled()) {
            callback.cancel();
            if(mCallbacks != null) {
                // Walking backwards means a removal never shifts an unvisited entry. Every
                // registration of the same callback is dropped, for example both copies if it was
                // registered twice.
                for(int i = mCallbacks.size() - 1; i >= 0; i--) {
                    if(mCallbacks.get(i).get() == callback) {
                        mCallbacks.remove(i);
                    }
                }
            }
        }
    }

    @Override
    public void cancelAllRequests() {
        if(mCallbacks != null) {
            // The loop runs over a copy because cancelRequest removes entries from mCallbacks.
            // Entries whose referent was collected yield null, which cancelRequest ignores.
            for(WeakReference<NetworkAdaptor.APICallback> callback : new ArrayList<>(mCallbacks)) {
                cancelRequest(callback.get());
            }
        }
    }

    protected C getCallback() {
        // Returns null once the referenced callback has been garbage collected, so callers must
        // check the result.
        return mWeakCallback.get();
    }

    @Override
    public void onDestroy() {
        for(WeakReference<NetworkAdaptor.APICallback> callback : mCallbacks) {
            NetworkAdaptor.APICallback callbackRef = callback.get();
            if(callbackRef != null && !callbackRef.isCancelled()) {
                callbackRef.cancel();
            }
        }
        // Nulling the list is what makes the null checks elsewhere turn later registrations and
        // list removals into no-ops.
        mCallbacks = null;
    }
}
