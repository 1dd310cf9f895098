/*
 * Declares the presenter contract for the children list: fetch children, then populate and bind
 * the list adapter.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.presenter;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenter;

public interface JournalsChildrenFragmentPresenter extends NetworkPresenter {
    void bindRecyclerView();

    void fetchChildren();

    void populateChildrenAdapter();
}
