/*
 * Adds network callback tracking to the presenter lifecycle, so a presenter can register a
 * request, cancel one, or cancel them all.
 */
package seesaw.shadowpuppet.co.seesaw.common.presenter;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface NetworkPresenter extends LifecyclePresenter {
    void setNetworkAdapterCallback(NetworkAdaptor.APICallback callback);
    void cancelRequest(NetworkAdaptor.APICallback callback);
    void cancelAllRequests();
}
