/*
 * Implements the family feed presenter, but only fetchFeedItems does any work. Each call creates a
 * new FeedObjectsController and reloads it with the feed filters read from the Session singleton.
 * The other callbacks have empty bodies.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.presenter;

import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FamilyFeedPresenterImpl implements FamilyFeedPresenter {

    @Override
    public void setFeedView() {

    }

    @Override
    public void updateFeedView() {

    }

    @Override
    public void fetchFeedItems() {
        new FeedObjectsController().reload(Session.getInstance().getFeedFilters());
    }

    @Override
    public void onFeedItemsFetched() {

    }

    @Override
    public void onFailedToLoadItems(NetworkAdaptor.Error error) {

    }

    @Override
    public void onFailedToLoadMoreItems(NetworkAdaptor.Error error) {

    }

    @Override
    public void onMoreFeedItemsLoaded() {

    }
}
