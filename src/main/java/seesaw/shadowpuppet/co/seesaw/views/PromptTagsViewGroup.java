/*
 * Stacks a prompt's tags vertically, rebuilt from scratch on each setPrompt in a fixed order:
 * combined grade and subject, bookmark count, one per collection, library audience when the
 * current user is the author, and the compatibility tag last. Each tag is a PromptTagView from its
 * matching factory. A tag is left out when its data is absent, except the compatibility tag, which
 * is always added.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelEnum;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryAudiences;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * Layout to contain a list of "tags" belonging to a prompt
 */

public class PromptTagsViewGroup extends LinearLayout
{
    private Prompt mPrompt;

    public PromptTagsViewGroup(Context context)
    {
        super(context);
        init();
    }

    public PromptTagsViewGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Vertical orientation stacks the tags; the width fills the parent and the height wraps the
     * tags.
     */
    private void init()
    {
        setOrientation(VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
    }

    public Prompt getPrompt()
    {
        return mPrompt;
    }

    /**
     * Drops the tag views but keeps the stored prompt until the next setPrompt.
     */
    public void prepareForReuse()
    {
        removeAllViews();
    }

    public void setPrompt(Prompt prompt)
    {
        mPrompt = prompt;
        // Clearing first keeps tags from a previous prompt from piling up in a reused view.
        removeAllViews();

        Context context = getContext();

        String grade = GradeLevelEnum.GradeLevelType.getCodesStringForSortedGradeCodes(prompt
                .getSortedGradeLevels(), context);

        String subject = prompt.getSubjectDisplayStrings();

        // do it this way as neither is required
        String tagString = null;
        // Joins whichever of grade and subject exist: both give "grade, subject", one gives just
        // that one, and neither gives no tag. Example: a grade of "K" with a null subject yields
        // "K".
        if (grade != null && subject != null)
        {
            tagString = grade + ", " + subject;
        }
        else if (grade == null)
        {
            if (subject != null)
            {
                tagString = subject;
            }
        }
        else
        {
            tagString = grade;
        }

        if (tagString != null)
        {
            addView(PromptTagView.tagPromptTagView(context, tagString));
        }


        // duplicate prompts bookmark
        int approximateBookmarks = prompt.duplicatePromptsApproximateCount;

        // The singular string is used for exactly 1 and the plural with the count for larger
        // values; zero or less adds no tag.
        if (approximateBookmarks > 0)
        {
            String title;

            if (approximateBookmarks == 1)
            {
                title = getContext().getString(R.string.prompt_teacher_bookmarked);
            }
            else
            {
                title = getContext().getString(R.string.prompt_teachers_bookmarked, approximateBookmarks);
            }
            addView(PromptTagView.bookmarkPromptTagView(context, title));
        }

        // collection tags
        if (!prompt.collections.isEmpty())
        {
            List<PromptCollection> objects = prompt.collections.objects;
            for (PromptCollection collection : objects)
            {
                addView(PromptTagView.collectionPromptTagView(context, collection.name, collection.colorTheme));
            }
        }

        PromptLibraryAudiences libraryAudiences = prompt.getLibraryAudiences();

        // Show library audience if the current user is the author and prompt is associated with school org or public library
        if (prompt.currentUserIsAuthor() && (libraryAudiences.hasSchoolOrg() || libraryAudiences.hasPublicLibrary()))
        {
            // Audience names are joined with ", " and placed into a formatted title string.
            String commaSeparatedLibraryAudience = StringUtils.getConcatenatedStringFromStrings(libraryAudiences.getLibraryAudienceDisplayNames(), ", ");
            String title = context.getString(R.string.prompt_tags_view_library_audience, commaSeparatedLibraryAudience);
            addView(PromptTagView.promptLibraryAudienceTagView(context, title));
        }


        // works on all prompts
        addView(PromptTagView.promptCompatibilityTagView(context));

    }
}
