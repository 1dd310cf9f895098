/*
 * Shows an icon, a category label and a one-line summary of the prompt's current choice for one
 * setting. setTextAndIcon stores the option type, sets the icon and label from the enum, and then
 * calls updateChoiceText. updateChoiceText dispatches to one private updater, which rewrites only
 * the choice text, so it can be called again to refresh after the prompt changes. Until a type is
 * set it does nothing. List-valued settings are joined with a comma and a space, and a null or
 * empty list shows the shared none string.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class PromptOptionRowLayout extends LinearLayout {

    /**
     * Each constant pairs an icon drawable with the string resource for the category label, and
     * setTextAndIcon reads both.
     */
    public enum OptionType {
        SHARE_WITH(R.drawable.ic_everyone_sm, R.string.create_new_prompt_share_with),
        SHARE_WHEN(R.drawable.ic_calendar, R.string.create_new_prompt_share_on),
        FOLDERS(R.drawable.ic_folder, R.string.create_new_prompt_folders),
        SKILLS(R.drawable.ic_hat, R.string.create_new_prompt_skills),
        GRADE_LEVELS(R.drawable.ic_grade, R.string.create_new_prompt_grade_levels),
        PUBLISH_TO(R.drawable.ic_lightbulb, R.string.create_new_prompt_publish_to),
        SUBJECTS(R.drawable.ic_subject, R.string.prompt_option_subjects);

        private int mIconId;
        private int mCategoryId;

        OptionType(int iconId, int categoryId) {
            mIconId = iconId;
            mCategoryId = categoryId;
        }

        public int getCategoryId() {
            return mCategoryId;
        }

        public int getIconId() {
            return mIconId;
        }
    }

    private LinearLayout mContainer;
    private ImageView mIcon;
    private TextView mOptionCategory;
    private TextView mOptionChoice;
    private TextView mEditText;
    private OptionType mOptionType;

    public PromptOptionRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this row as the root attaches the inflated views, so the lookups below find them
        // among its children.
        inflater.inflate(R.layout.prompt_option_row, this);

        mContainer = findViewById(R.id.container);
        mIcon = findViewById(R.id.create_prompt_edit_row_icon);
        mOptionCategory = findViewById(R.id.create_prompt_edit_row_option);
        mOptionChoice = findViewById(R.id.create_prompt_edit_row_choice);
        mEditText = findViewById(R.id.create_prompt_edit_row_edit);
    }

    private void updateFoldersChoiceText(Prompt prompt) {
        StringBuilder choiceString;
        // hasTags picks between the none string and the joined names. When hasTags is true,
        // tags.objects is iterated directly.
        if (!prompt.hasTags()) {
            choiceString = new StringBuilder(getContext().getString(R.string.prompt_option_row_none));
        } else {
            choiceString = new StringBuilder();
            Iterator iterator = prompt.tags.objects.iterator();
            // Only the first name is appended without a separator, and each later one is prefixed
            // with a comma and space. Tags A, B and C give "A, B, C", with no trailing comma.
            if (iterator.hasNext()) {
                choiceString.append(((Tag) iterator.next()).tagName);
            }
            while (iterator.hasNext()) {
                choiceString.append(", ");
                choiceString.append(((Tag) iterator.next()).tagName);
            }
        }
        mOptionChoice.setText(choiceString.toString());
    }

    private void updateGradeLevelChoiceText(Prompt prompt) {
        StringBuilder choiceString = new StringBuilder();
        List<String> gradeLevels = prompt.gradeLevels;
        StringBuilder choiceString2;
        // A null or empty list shows none. Otherwise the builder created above collects the
        // levels, so levels K and 1 give "K, 1".
        if (gradeLevels == null || gradeLevels.isEmpty()) {
            choiceString2 = new StringBuilder(getContext().getString(R.string.prompt_option_row_none));
        } else {
            choiceString2 = choiceString;
            Iterator iterator = prompt.gradeLevels.iterator();
            if (iterator.hasNext()) {
                choiceString2.append((String) iterator.next());
            }
            while (iterator.hasNext()) {
                choiceString2.append(", ");
                choiceString2.append((String) iterator.next());
            }
        }
        mOptionChoice.setText(choiceString2.toString());
    }

    private void updatePublishToChoiceText(Prompt prompt) {
        // The text is a fixed literal rather than a string resource, and it is the same for every
        // prompt.
        mOptionChoice.setText("Not Published");
    }

    private void updateShareWhenChoiceText(Prompt prompt) {
        String dateString;
        // Only a prompt scheduled for later shows a date. Its publishDate is converted by
        // convertTimeInEpochToMillis and then formatted with weekday, day, month, year and 12-hour
        // time. Any other prompt shows the immediately string.
        if (prompt.isScheduledForLater()) {
            dateString = DateTimeUtils.formatTimestamp(DateTimeUtils.convertTimeInEpochToMillis(prompt.publishDate.longValue()),
                    DateTimeUtils.DATE_FORMAT_EEE_d_MMM_yyyy_hh_mm_a);
        } else {
            Context context = getContext();
            dateString = context.getString(R.string.prompts_share_date_immediately);
        }
        mOptionChoice.setText(dateString);
    }

    /**
     * The Class object is used to determine who "everyone" applies to.
     */
    private void updateShareWithChoiceText(Prompt prompt) {
        List<Person> assignees = prompt.getAssignees();
        Context context = getContext();
        // Only a null list gets the no-students string. An empty list falls through, and if the
        // prompt is not whole-class it reaches the count-based wording with a size of 0.
        if (assignees == null) {
            mOptionChoice.setText(context.getString(R.string.prompt_no_students_tagged));
        } else {
            // The class object is fetched on every non-null path, but its name is read only for a
            // whole-class prompt.
            MCClass mcClass = Session.getInstance().getClassObject();
            if (prompt.assignedToEntireClass) {
                mOptionChoice.setText(context.getString(R.string.prompt_tag_all_students_in_class, mcClass.name));
            } else {
                // StringUtils.getString receives the assignee count along with the singular and
                // plural phrases, and its result is shown as is.
                mOptionChoice.setText(
                        StringUtils.getString(
                                assignees.size(),
                                context.getString(R.string.prompt_tag_a_student),
                                context.getString(R.string.prompt_tag_some_students)
                        )
                );
            }
        }
    }

    private void updateSkillsChoiceText(Prompt prompt) {
        List<String> skills = prompt.getSkillIds();
        StringBuilder choiceText;
        // A null or empty list shows none. Otherwise the count goes to StringUtils.getString along
        // with the singular and plural skill strings.
        if (skills == null || skills.isEmpty()) {
            choiceText = new StringBuilder(getContext().getString(R.string.prompt_option_row_none));
        } else {
            Context context = getContext();
            choiceText = new StringBuilder(StringUtils.getString(skills.size(),
                    context.getString(
                            R.string.prompt_option_row_skill
                    ),
                    context.getString(
                            R.string.prompt_option_row_skills
                    )));
        }
        mOptionChoice.setText(choiceText.toString());
    }

    private void updateSubjectLevelChoiceText(Prompt prompt) {
        StringBuilder choiceString = new StringBuilder();
        APIObjectList<Subject> subjects = prompt.subjects;
        StringBuilder choiceString2;
        // Emptiness is checked on the APIObjectList itself, but names are read from its objects
        // list. Each subject's displayName is joined in the same way as the folders.
        if (subjects == null || subjects.isEmpty()) {
            choiceString2 = new StringBuilder(getContext().getString(R.string.prompt_option_row_none));
        } else {
            choiceString2 = choiceString;
            Iterator iterator = prompt.subjects.objects.iterator();
            if (iterator.hasNext()) {
                choiceString2.append(((Subject) iterator.next()).displayName);
            }
            while (iterator.hasNext()) {
                choiceString2.append(", ");
                choiceString2.append(((Subject) iterator.next()).displayName);
            }
        }
        mOptionChoice.setText(choiceString2.toString());
    }

    public void setEditOnClickListener(View.OnClickListener listener) {
        // The listener goes on the inner container, not on this row, so taps register where the
        // container is laid out.
        mContainer.setOnClickListener(listener);
    }

    /**
     * This method must run before updateChoiceText has any effect, because it is what sets
     * mOptionType.
     */
    public void setTextAndIcon(Prompt prompt, OptionType optionType) {
        mOptionType = optionType;
        mIcon.setImageResource(optionType.getIconId());
        mOptionCategory.setText(optionType.getCategoryId());
        updateChoiceText(prompt);
    }

    public void updateChoiceText(Prompt prompt) {
        if (mOptionType == null) {
            // A missing type makes this a silent no-op rather than an error.
            return;
        }
        // All seven OptionType constants have a case.
        switch (mOptionType) {
            case SHARE_WHEN:
                updateShareWhenChoiceText(prompt);
                break;
            case SHARE_WITH:
                updateShareWithChoiceText(prompt);
                break;
            case PUBLISH_TO:
                updatePublishToChoiceText(prompt);
                break;
            case FOLDERS:
                updateFoldersChoiceText(prompt);
                break;
            case GRADE_LEVELS:
                updateGradeLevelChoiceText(prompt);
                break;
            case SKILLS:
                updateSkillsChoiceText(prompt);
                break;
            case SUBJECTS:
                updateSubjectLevelChoiceText(prompt);
                break;
        }
    }
}
