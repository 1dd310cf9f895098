/*
 * Single hook for building and binding the drawer's list adapter.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.presenter;

public interface RecyclerAdapterPresenter {
    void loadDrawerRecyclerView();
}
