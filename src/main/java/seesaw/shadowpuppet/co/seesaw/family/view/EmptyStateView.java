package seesaw.shadowpuppet.co.seesaw.family.view;

import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;

/**
 * Displays the appropriate user experience based on the type specified
 */
public interface EmptyStateView {

    /**
     * Remove the displayed state again with detachEmptyStateView.
     */
    void displayEmptyStateView(EmptyState.Type emptyStateType);
    void detachEmptyStateView();

}
