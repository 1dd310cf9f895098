/*
 * Contract for a family feed presenter. It sets and updates the feed view, fetches items, and
 * reacts when an initial or load-more fetch succeeds or fails.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public interface FamilyFeedPresenter {

    void setFeedView();

    void updateFeedView();

    void fetchFeedItems();

    void onFeedItemsFetched();

    void onFailedToLoadItems(NetworkAdaptor.Error error);

    void onFailedToLoadMoreItems(NetworkAdaptor.Error error);

    void onMoreFeedItemsLoaded();
}
