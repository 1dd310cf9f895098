/*
 * Wraps a PromptViewLayout that must be the holder's root view, since the constructor casts it,
 * and forwards audio pausing and reuse resets to that layout.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class PromptViewHolder extends RecyclerView.ViewHolder {

    private PromptViewLayout mPromptLayout;

    public PromptViewHolder(View itemView) {
        super(itemView);

        mPromptLayout = (PromptViewLayout) itemView;
    }

    public PromptViewLayout getPromptLayout() {
        return mPromptLayout;
    }

    public void pauseAudio() {
        mPromptLayout.pauseAudio();
    }

    public void prepareForReuse() {
        mPromptLayout.prepareForReuse();
    }
}
