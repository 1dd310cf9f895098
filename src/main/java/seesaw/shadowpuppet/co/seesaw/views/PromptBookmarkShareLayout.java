/*
 * Binds a Prompt to a bookmark image button and a share button and forwards taps to a
 * PromptBookmarkShareCallback, along with the prompt and the tapped view. setPrompt sets the
 * bookmark icon from the prompt's bookmarked state. setCallback must run before either button can
 * be tapped, since both listeners call mCallback directly.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Custom layout handling taps on the Bookmark and Share buttons for a Prompt.
 */
public class PromptBookmarkShareLayout extends LinearLayout {
    private ImageView mBookmarkButton;
    private Button mShareButton;

    private Prompt mPrompt;
    private PromptBookmarkShareCallback mCallback;

    public PromptBookmarkShareLayout(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("unused")
    public PromptBookmarkShareLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.prompt_bookmark_share_layout, this);

        mBookmarkButton = (ImageView) findViewById(R.id.bookmark_button);
        mBookmarkButton.setOnClickListener(view -> {
            // A tap marks an unselected button selected before reporting, and a selected one is
            // not unselected here. The value passed to the callback is therefore the state after
            // this tap, and any change back is left to the callback or a later setPrompt.
            if (!mBookmarkButton.isSelected()) {
                updateUI(true);
            }

            mCallback.handleDidTapBookmarkForPrompt(mPrompt, mBookmarkButton.isSelected(), view);
        });

        mShareButton = (Button) findViewById(R.id.share_button);
        mShareButton.setOnClickListener(view -> mCallback.handleDidTapShareButtonForPrompt(mPrompt, view));
    }

    private void updateUI(boolean isSelected) {
        // Selected state and icon change together, so isSelected() always matches the icon shown.
        mBookmarkButton.setSelected(isSelected);
        int imageResource;
        if (isSelected) {
            imageResource = R.drawable.ic_like_fill_l;
        } else {
            imageResource = R.drawable.ic_like_l;
        }
        mBookmarkButton.setImageResource(imageResource);
    }

    public void setCallback(PromptBookmarkShareCallback callback) {
        mCallback = callback;
    }

    public void setPrompt(Prompt prompt) {
        mPrompt = prompt;

        updateUI(prompt.isBookmarked());
    }

    public interface PromptBookmarkShareCallback {
        void handleDidTapBookmarkForPrompt(Prompt prompt, boolean bookmarked, View view);
        void handleDidTapShareButtonForPrompt(Prompt prompt, View view);
    }
}
