/*
 * Shows one line of text that summarizes a single aspect of a prompt, next to an icon for that
 * aspect. The constructor inflates the row layout and caches the icon and description views.
 * setOptionType stores which aspect the row shows and sets its icon. updateTextWithPrompt then
 * dispatches on that stored type to one private updater, which rewrites only the description text.
 * setOptionType must run before updateTextWithPrompt, which throws an AssertionError without it,
 * and also throws for a null prompt.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptMetadataRowLayout extends LinearLayout {

    /**
     * Each constant carries the drawable resource for the row's icon, which setOptionType reads
     * through getIconId.
     */
    public enum OptionType {
        SHARE_WHEN(R.drawable.ic_calendar_fill),
        SHARE_WITH(R.drawable.ic_everyone_fill),
        FOLDERS(R.drawable.ic_folder_fill),
        SKILLS(R.drawable.ic_hat_fill),
        TEMPLATE_ITEM(R.drawable.ic_attachment_gray);

        private int mIconId;

        OptionType(int iconId) {
            mIconId = iconId;
        }

        public int getIconId() {
            return mIconId;
        }
    }

    private ImageView mIconImageView;
    private TextView mMetadataDescription;
    private OptionType mOptionType;

    public PromptMetadataRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this row as the root attaches the layout's views as its children, so the
        // findViewById calls below resolve against them.
        View.inflate(context, R.layout.prompt_metadata_row, this);

        mIconImageView = findViewById(R.id.metadata_icon);
        mMetadataDescription = findViewById(R.id.metadata_description);
    }

    /**
     * The text comes wholly from getFolderNamesAsString, and no empty-case wording is chosen here.
     */
    private void updateFoldersTextWithPrompt(Prompt prompt) {
        mMetadataDescription.setText(prompt.getFolderNamesAsString());
    }

    private void updateShareWhenText(Prompt prompt) {
        // One today check picks both the date pattern and the wording. A prompt publishing today
        // shows an hours, minutes and seconds time, while any other day shows a month, day and
        // year date.
        boolean isPublishedToday = DateTimeUtils.isTimestampToday(prompt.publishDate);
        String dateString;
        if (isPublishedToday) {
            dateString = DateTimeUtils.getFormattedDate(prompt.publishDate.doubleValue(), DateTimeUtils.DATE_FORMAT_HH_mm_ss);
        } else {
            dateString = DateTimeUtils.getFormattedDate(prompt.publishDate.doubleValue(),
                    DateTimeUtils.DATE_FORMAT_MMM_d_YYYY);
        }
        Context context = getContext();
        // NEW and SCHEDULED get the future-tense share strings, and PUBLISHED and ARCHIVED get the
        // past-tense shared strings. A state not listed here leaves the description as it was.
        switch (prompt.getState()) {
            case NEW:
            case SCHEDULED:
                if (isPublishedToday) {
                    mMetadataDescription.setText(context.getString(R.string.prompt_metadata_share_today,
                            dateString));
                } else {
                    mMetadataDescription.setText(context.getString(R.string.prompt_metadata_share_on,
                            dateString));
                }
                break;
            case PUBLISHED:
            case ARCHIVED:
                if (isPublishedToday) {
                    mMetadataDescription.setText(context.getString(R.string.prompt_metadata_shared_today,
                            dateString));
                } else {
                    mMetadataDescription.setText(context.getString(R.string.prompt_metadata_shared_on,
                            dateString));
                }
                break;
        }
    }

    private void updateShareWithText(Prompt prompt) {
        Context context = getContext();
        StringBuilder builder = new StringBuilder();
        // A state not listed adds no verb, so the text then starts with the space appended next.
        switch (prompt.getState()) {
            case NEW:
            case SCHEDULED:
                builder.append(context.getString(R.string.prompt_metadata_share_with));
                break;
            case PUBLISHED:
            case ARCHIVED:
                builder.append(context.getString(R.string.prompt_metadata_shared_with));
                break;
        }
        builder.append(" ");
        // Whole-class assignment and an empty assignee list both read as everyone. A bottom-tab
        // layout gets a short phrase, and otherwise the current session class's name is formatted
        // into the string.
        if (prompt.assignedToEntireClass || prompt.getAssignees().isEmpty()) {
            if (AppUtils.isBottomTabLayout(context)) {
                builder.append(context.getString(R.string.prompt_metadata_assignee_all_phone));
            } else {
                // This branch needs Session to hold a class object, because its name field is read
                // directly.
                MCClass mcClass = Session.getInstance().getClassObject();
                builder.append(context.getString(R.string.prompt_tag_all_students_in_class, mcClass.name));
            }
        } else {
            // Feed prompts show a count instead of names. One assignee uses the singular string,
            // and three assignees use the plural string formatted with 3. Other prompts list names
            // through getAssigneeNamesAsString.
            if (prompt.isFeedPrompt()) {
                if (prompt.getAssignees().size() == 1) {
                    builder.append(context.getString(R.string.prompt_metadata_assignee_feed));
                } else {
                    builder.append(context.getString(R.string.prompt_metadata_assignees_feed, prompt.getAssignees().size()));
                }
            } else {
                builder.append(prompt.getAssigneeNamesAsString());
            }
        }
        mMetadataDescription.setText(builder.toString());
    }

    private void updateSkillsTextWithPrompt(Prompt prompt) {
        Context context = getContext();
        // A count of exactly 1 picks the singular string. Every other count, 0 included, goes to
        // the plural string, so no skills formats the plural with 0.
        int skillCount = prompt.getSkillIds().size();
        if (skillCount == 1) {
            mMetadataDescription.setText(context.getString(R.string.prompt_metadata_1_skill));
        } else {
            mMetadataDescription.setText(context.getString(R.string.prompt_metadata_skills,
                    skillCount));
        }
    }

    private void updateTemplateItemText() {
        // The wording is fixed and does not depend on the prompt, so no prompt is passed in.
        mMetadataDescription.setText(getContext().getString(R.string.prompt_metadata_template_attached));
    }

    /**
     * Getters / Setters
     */

    public OptionType getOptionType() {
        return mOptionType;
    }

    /**
     * Only the icon changes here. The description keeps its old text until updateTextWithPrompt is
     * called.
     */
    public void setOptionType(OptionType optionType) {
        mOptionType = optionType;
        mIconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                optionType.getIconId()));
    }

    public void updateTextWithPrompt(Prompt prompt) {
        if (mOptionType == null) {
            // These are explicit throws, so they fire whether or not JVM assertions are enabled.
            throw new AssertionError("You must always set the option type before calling this method!");
        }
        if (prompt == null) {
            throw new AssertionError("You tried to call this method on a null prompt. This might " +
                    "have something to do with saving a prompt and trying to load it directly after " +
                    "before the request has been returned.");
        }
        // Every OptionType constant has a case. TEMPLATE_ITEM is the only one that ignores the
        // prompt's contents.
        switch (mOptionType) {
            case SHARE_WHEN:
                updateShareWhenText(prompt);
                break;
            case SHARE_WITH:
                updateShareWithText(prompt);
                break;
            case FOLDERS:
                updateFoldersTextWithPrompt(prompt);
                break;
            case SKILLS:
                updateSkillsTextWithPrompt(prompt);
                break;
            case TEMPLATE_ITEM:
                updateTemplateItemText();
                break;
        }
    }
}
