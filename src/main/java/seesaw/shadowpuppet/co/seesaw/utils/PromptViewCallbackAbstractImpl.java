/*
 * Supplies three abstract base types, for an activity, a dialog and a fragment, that implement
 * PromptViewLayout.PromptViewCallback with empty handlers and a more-options check returning true.
 * A screen extends the base matching its host type and overrides only the taps it cares about; any
 * tap it does not override is ignored. The copies are separate because each must extend a
 * different superclass, so changing a default in one does not reach the others.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Only a holder for the nested bases; it has no members of its own.
 */
public class PromptViewCallbackAbstractImpl {

    /**
     * Abstract, so only a subclass is ever created; that subclass inherits ToolbarBaseActivity
     * along with these no-op handlers.
     */
    public static abstract class PromptViewActivity extends ToolbarBaseActivity implements PromptViewLayout.PromptViewCallback {
        @Override
        public void handleDidTapProfileIconForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapRespondForPrompt(Prompt prompt) {
        }

        /**
         * The bookmarked flag and the button view arrive here untouched; the default ignores both.
         */
        @Override
        public void handleDidTapBookmarkForPrompt(Prompt prompt, boolean bookmarked, View bookmarkButton) {
        }

        @Override
        public void handleDidTapReviewForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String draftTitle) {
        }

        @Override
        public void handleDidTapEditForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapMoreOptionsForPrompt(Prompt prompt, View button) {
        }

        @Override
        public void handleDidTapBackgroundView(Prompt prompt) {
        }

        @Override
        public void handleDidTapShareButtonForPrompt(Prompt prompt, View shareButton) {
        }

        @Override
        public void handleDidTapTemplateItemForPrompt(Prompt prompt) {
        }

        /**
         * Defaults to true; a subclass needing a different answer for some prompt must override
         * this.
         */
        @Override
        public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
            return true;
        }
    }

    /**
     * The only constructor takes a Context and hands it to Dialog, so every subclass must call
     * super(context).
     */
    public static abstract class PromptViewDialog extends Dialog implements PromptViewLayout.PromptViewCallback {
        public PromptViewDialog(Context context) {
            super(context);
        }

        @Override
        public void handleDidTapProfileIconForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapRespondForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapBookmarkForPrompt(Prompt prompt, boolean bookmarked, View bookmarkButton) {
        }

        @Override
        public void handleDidTapReviewForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String draftTitle) {
        }

        @Override
        public void handleDidTapEditForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapMoreOptionsForPrompt(Prompt prompt, View button) {
        }

        @Override
        public void handleDidTapBackgroundView(Prompt prompt) {
        }

        @Override
        public void handleDidTapShareButtonForPrompt(Prompt prompt, View shareButton) {
        }

        @Override
        public void handleDidTapTemplateItemForPrompt(Prompt prompt) {
        }

        @Override
        public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
            // Same default as the activity base; changing it here leaves the other two bases
            // unchanged.
            return true;
        }
    }

    /**
     * Some parameters are named differently here (bookmark, view, v), which does not affect
     * overriding because Java matches by parameter types.
     */
    public static abstract class PromptViewFragment extends BaseFragment implements PromptViewLayout.PromptViewCallback {
        @Override
        public void handleDidTapProfileIconForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapRespondForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapBookmarkForPrompt(Prompt prompt, boolean bookmark, View view) {
        }

        @Override
        public void handleDidTapReviewForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapFinishDraftResponseForPrompt(Prompt prompt, String draftResponseTitle) {
        }

        @Override
        public void handleDidTapEditForPrompt(Prompt prompt) {
        }

        @Override
        public void handleDidTapMoreOptionsForPrompt(Prompt prompt, View v) {
        }

        @Override
        public void handleDidTapBackgroundView(Prompt prompt) {
        }

        @Override
        public void handleDidTapShareButtonForPrompt(Prompt prompt, View v) {
        }

        @Override
        public void handleDidTapTemplateItemForPrompt(Prompt prompt) {
        }

        @Override
        public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
            // Also true by default, matching the activity and dialog bases.
            return true;
        }
    }
}
