/*
 * Contract between screens and the empty-state views: configure a type, show it in place of a
 * content view, either built from the stored settings or supplied by the caller, remove it again,
 * and expose the stored settings the delegate reads.
 */
package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.view.View;

import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;

public interface EmptyStatePresenter {
    void configureEmptyState(EmptyState.Type type);

    void displayActionButtonAddIcon(boolean isAddIcon);

    View displayEmptyState(EmptyState.Type type, View viewToSwap);

    void displayEmptyState(EmptyState.Type type, View emptyStateView, View viewToSwap);

    void enableActionButton(boolean enableActionButton);

    int getButtonTextId();

    EmptyState.Type getEmptyStateType();

    int getImageId();

    int getMessageId();

    boolean hasActionButton();

    boolean isAddButton();

    void removeEmptyState();

    void setButtonTextId(int buttonText);

    void setImageId(int image);

    void setMessageId(int message);
}
