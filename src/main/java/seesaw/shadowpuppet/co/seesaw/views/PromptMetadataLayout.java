/*
 * Stacks five PromptMetadataRowLayout rows for publish date, audience, folders, skills and
 * template item, and tags each with its OptionType when built. updateWithPrompt asks the
 * MetadataCallback which option types apply, then shows and fills the matching rows from the
 * prompt. Rows whose type the callback does not return keep their current visibility. Calling
 * hideAllLayouts or prepareForReuse before an update is what makes those rows disappear. Without a
 * callback, updates do nothing.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptMetadataLayout extends LinearLayout {

    /**
     * Supplies the option types to show; must be set before updateWithPrompt has any effect.
     */
    private MetadataCallback mCallback;

    private PromptMetadataRowLayout mPromptPublishDateLayout;
    private PromptMetadataRowLayout mPromptAudienceLayout;
    private PromptMetadataRowLayout mPromptFoldersLayout;
    private PromptMetadataRowLayout mPromptSkillsLayout;
    private PromptMetadataRowLayout mPromptTemplateItemLayout;

    public interface MetadataCallback {
        /**
         * The returned array is processed in order, and a type listed twice just updates its row
         * twice.
         */
        PromptMetadataRowLayout.OptionType[] getValidOptionTypes();
    }

    /**
     * ----------------------------------------------------------------------------------------
     * Constructors
     * ----------------------------------------------------------------------------------------
     */
    public PromptMetadataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.prompt_metadata_layout, this);

        mPromptPublishDateLayout = (PromptMetadataRowLayout) findViewById(R.id.prompt_metadata_publish_date);
        // Each row is paired with its type only here, so swapping a find call and its
        // setOptionType would mislabel rows.
        mPromptPublishDateLayout.setOptionType(PromptMetadataRowLayout.OptionType.SHARE_WHEN);

        mPromptAudienceLayout = (PromptMetadataRowLayout) findViewById(R.id.prompt_metadata_audience);
        mPromptAudienceLayout.setOptionType(PromptMetadataRowLayout.OptionType.SHARE_WITH);

        mPromptFoldersLayout = (PromptMetadataRowLayout) findViewById(R.id.prompt_metadata_folders);
        mPromptFoldersLayout.setOptionType(PromptMetadataRowLayout.OptionType.FOLDERS);

        mPromptSkillsLayout = (PromptMetadataRowLayout) findViewById(R.id.prompt_metadata_skills);
        mPromptSkillsLayout.setOptionType(PromptMetadataRowLayout.OptionType.SKILLS);

        mPromptTemplateItemLayout = (PromptMetadataRowLayout) findViewById(R.id.prompt_metadata_template_item);
        mPromptTemplateItemLayout.setOptionType(PromptMetadataRowLayout.OptionType.TEMPLATE_ITEM);
    }

    /**
     * ----------------------------------------------------------------------------------------
     * Layout visibility handling
     * ----------------------------------------------------------------------------------------
     */

    private void setAudienceLayoutHidden(boolean hidden) {
        mPromptAudienceLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setFoldersLayoutHidden(boolean hidden) {
        mPromptFoldersLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setPublishDateLayoutHidden(boolean hidden) {
        mPromptPublishDateLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setSkillsLayoutHidden(boolean hidden) {
        mPromptSkillsLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void setTemplateItemLayoutHidden(boolean hidden) {
        mPromptTemplateItemLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * ----------------------------------------------------------------------------------------
     * Public API
     * ----------------------------------------------------------------------------------------
     */

    public void hideAllLayouts() {
        // Sets all five rows GONE; later updates reveal only the rows that apply.
        setPublishDateLayoutHidden(true);
        setAudienceLayoutHidden(true);
        setFoldersLayoutHidden(true);
        setSkillsLayoutHidden(true);
        setTemplateItemLayoutHidden(true);
    }

    public void prepareForReuse() {
        // Only visibility is reset; row text from the previous prompt stays until a later update
        // overwrites it.
        hideAllLayouts();
    }

    public void setCallback(MetadataCallback callback) {
        mCallback = callback;
    }

    public void updateWithPrompt(Prompt prompt) {
        // With no callback the method returns before touching any row, so earlier visibility is
        // kept.
        if (mCallback == null) {
            return;
        }
        // The prompt must be non-null once a callback is set, since each case reads its fields.
        PromptMetadataRowLayout.OptionType[] validOptionTypes = mCallback.getValidOptionTypes();
        for (PromptMetadataRowLayout.OptionType optionType : validOptionTypes) {
            switch (optionType) {
                case SHARE_WHEN:
                    // Without a publish date this row's visibility is left unchanged rather than
                    // hidden, unlike folders, skills and template item.
                    if (prompt.publishDate != null) {
                        setPublishDateLayoutHidden(false);
                        mPromptPublishDateLayout.updateTextWithPrompt(prompt);
                    }
                    break;
                case SHARE_WITH:
                    // Audience has no condition: whenever its type is valid, the row is shown.
                    setAudienceLayoutHidden(false);
                    mPromptAudienceLayout.updateTextWithPrompt(prompt);
                    break;
                case FOLDERS:
                    // Folders appear only when the prompt has tags, and are hidden otherwise.
                    if (prompt.hasTags()) {
                        setFoldersLayoutHidden(false);
                        mPromptFoldersLayout.updateTextWithPrompt(prompt);
                    } else {
                        setFoldersLayoutHidden(true);
                    }
                    break;
                case SKILLS:
                    if (prompt.hasSkills()) {
                        setSkillsLayoutHidden(false);
                        mPromptSkillsLayout.updateTextWithPrompt(prompt);
                    } else {
                        setSkillsLayoutHidden(true);
                    }
                    break;
                case TEMPLATE_ITEM:
                    if (prompt.templateItem != null) {
                        // The text is filled before the row becomes visible; a null template item
                        // hides the row.
                        mPromptTemplateItemLayout.updateTextWithPrompt(prompt);
                        setTemplateItemLayoutHidden(false);
                    } else {
                        setTemplateItemLayoutHidden(true);
                    }
                    break;
            }
        }
    }
}
