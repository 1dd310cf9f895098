/*
 * Builds the empty-state view, hides the view it replaces and adds the empty view to that view's
 * parent, reading image, message and button settings from the presenter it was given. At most one
 * empty view is held at a time: both inflate methods add nothing while one exists, and
 * removeEmptyStateView detaches it so the next call builds it afresh.
 */
package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;

public class EmptyStateDelegate {
    private EmptyStatePresenter mEmptyStatePresenter;
    private View mEmptyStateView;

    public EmptyStateDelegate(EmptyStatePresenter presenter) {
        mEmptyStatePresenter = presenter;
    }

    /**
     * The caller's view is added as it is, with none of the presenter's settings applied;
     * viewToSwap must have a ViewGroup parent.
     */
    public void inflateCustomEmptyStateView(View customEmptyStateView, View viewToSwap) {
        if (mEmptyStateView == null) {
            viewToSwap.setVisibility(View.GONE);
            mEmptyStateView = customEmptyStateView;
            ((ViewGroup) viewToSwap.getParent()).addView(customEmptyStateView);
        }
    }

    /**
     * Returns the held view unchanged if one exists, so showing a different type needs
     * removeEmptyStateView first.
     */
    public View inflateEmptyStateViewIfNeeded(View viewToSwap) {
        if (mEmptyStateView != null) {
            return mEmptyStateView;
        }

        Context context = viewToSwap.getContext();
        ViewGroup parent = (ViewGroup)viewToSwap.getParent();

        // The parent is passed only so the layout params can be resolved; the view is attached
        // further down, after it is configured.
        mEmptyStateView = LayoutInflater.from(context).inflate(R.layout.view_empty_state, parent, false);

        //Prepare views from empty state view
        ImageView imageView = (ImageView) mEmptyStateView.findViewById(R.id.empty_state_image);
        TextView messageView = (TextView) mEmptyStateView.findViewById(R.id.empty_state_message);
        ViewGroup actionButton = (ViewGroup) mEmptyStateView.findViewById(R.id.empty_state_btn);
        ImageView actionButtonPlusIcon = (ImageView) mEmptyStateView.findViewById(R.id.empty_state_button_plus_icon);
        TextView actionButtonText = (TextView) mEmptyStateView.findViewById(R.id.empty_state_button_text);

        //Configure image view
        imageView.setImageDrawable(ContextCompat.getDrawable(context, mEmptyStatePresenter.getImageId()));

        //Configure information views
        String messageText = "";
        // These two types use message strings that take a format argument; every other type reads
        // its string without arguments.
        switch (mEmptyStatePresenter.getEmptyStateType()) {
            //All cases that require a parameter to be passed in goes here
            case NO_CLASSES_CONNECTED_TO_CHILD:
                messageText = context.getString(mEmptyStatePresenter.getMessageId(), "PLACEHOLDER CHILD NAME");
                break;
            case ARCHIVED_CLASS:
                messageText = context.getString(mEmptyStatePresenter.getMessageId(), "PLACEHOLDER DATE");
                break;
            default:
                messageText = context.getString(mEmptyStatePresenter.getMessageId());
        }
        messageView.setText(messageText);

        // The plus icon is only ever made visible here; when isAddButton is false it keeps
        // whatever visibility the layout gives it.
        if (mEmptyStatePresenter.hasActionButton()) {
            actionButtonText.setText(context.getString(mEmptyStatePresenter.getButtonTextId()));
            actionButton.setVisibility(View.VISIBLE);
            if (mEmptyStatePresenter.isAddButton()) {
                actionButtonPlusIcon.setVisibility(View.VISIBLE);
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }

        // Hiding viewToSwap and adding the empty view to the same parent makes the empty state
        // take its place.
        viewToSwap.setVisibility(View.GONE);
        parent.addView(mEmptyStateView);
        return mEmptyStateView;
    }

    /**
     * Only detaches the view; showing viewToSwap again is the caller's job, as
     * EmptyStatePresenterImpl.removeEmptyState does.
     */
    public void removeEmptyStateView(ViewGroup parent) {
        if (mEmptyStateView != null) {
            parent.removeView(mEmptyStateView);
            mEmptyStateView = null;
        }
    }
}
