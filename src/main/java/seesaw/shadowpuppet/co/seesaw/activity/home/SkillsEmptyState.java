/*
 * Builds the placeholder view shown on the skills grid when there is nothing to list, choosing its
 * image, message and action button from one of three cases. The owning Activity is required
 * because the buttons start other activities for a result, so the results return to that Activity.
 * The one-argument Context constructor throws an AssertionError. All content is set once in init,
 * which the constructor calls after storing its fields.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class SkillsEmptyState extends LinearLayout {
    private Activity mActivity;
    private Type mType;
    private int mNumSkills;

    /**
     * SkillsGridFragment.didLoadData picks FREE without Plus, NO_SKILLS when the class has no
     * skills at all, and NO_TAGS when skills exist but none are shown.
     */
    enum Type {
        FREE,
        NO_SKILLS,
        NO_TAGS,
    }

    public SkillsEmptyState(final Activity activity, Type type) {
        // Defaults the skill count to 0, which in the NO_TAGS case selects the general message.
        this(activity, type, 0);
    }

    public SkillsEmptyState(final Activity activity, Type type, int numSkills) {
        super(activity);
        mType = type;
        mNumSkills = numSkills;
        // The fields are set before init because init reads all three of them.
        mActivity = activity;

        init();
    }

    public SkillsEmptyState(Context context) {
        super(context);
        throw new AssertionError("You must use the custom " +
                "constructor for this empty state to initialize.");
    }

    private void init() {
        // Inflates the layout into this LinearLayout itself, so the findViewById calls below
        // search the inflated children.
        inflate(mActivity, R.layout.skills_empty_state, this);

        TextView freeLearnMore = (TextView) findViewById(R.id.free_skills_learn_more);
        // The learn-more label gets its click handler in every case, not only FREE.
        freeLearnMore.setOnClickListener((v) -> {
            String url = "https://help.example/hc/en-us/articles/115004160546";
            Utils.openURL(mActivity, url);
        });

        ImageView imageView = (ImageView) findViewById(R.id.skills_empty_state_image_view);
        TextView emptyStateTextView = (TextView)  findViewById(R.id.skills_empty_state_text_view);
        Button emptyStateButton = (Button) findViewById(R.id.free_skills_promo_button);
        // The button is made visible only for FREE and, on phones, for NO_SKILLS; in every other
        // case it keeps the visibility set by the layout.
        switch (mType) {
            case FREE:
                emptyStateButton.setVisibility(View.VISIBLE);
                emptyStateButton.setText(R.string.free_skills_empty_state_get_skills);
                emptyStateButton.setOnClickListener((View v) -> {
                    // Opens the Plus promotion for skills; the request code lets the Activity
                    // recognise the upgrade result when it returns.
                    Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(
                            mActivity, PlusPromoActivity.DisplayContentType.SKILLS, Session.getInstance().getPlusInfo());
                    mActivity.startActivityForResult(intent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
                });
                emptyStateTextView.setText(R.string.free_skills_empty_state_text);
                imageView.setImageResource(R.drawable.skills_free_empty_state);
                break;

            case NO_SKILLS:
                emptyStateTextView.setText(R.string.paid_no_skills_empty_state);
                imageView.setImageResource(R.drawable.skills_view);
                if (!AppUtils.isTablet(mActivity)) {
                    /* Skill editing is only offered on phones. */
                    emptyStateButton.setVisibility(View.VISIBLE);
                    emptyStateButton.setText(R.string.paid_no_skills_add_skill);
                    emptyStateButton.setOnClickListener((View view) -> {
                        // Opens the skill dialog in CREATE mode with no existing skill, and the
                        // request code marks the result as a skill creation.
                        Intent intent = ViewEditCreateSkillDialogActivity.getIntent(
                                mActivity, null, ViewEditCreateSkillDialogActivity.Mode.CREATE);
                        mActivity.startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_SKILL_REQUEST_CODE);
                    });
                }
                break;

            case NO_TAGS:
                if (mNumSkills == 0) {
                    emptyStateTextView.setText(R.string.paid_no_skills_tagged_empty_state_general);
                } else {
                    // The count is passed along with both the singular and the plural text so the
                    // wording can match the number of skills.
                    emptyStateTextView.setText(StringUtils.getString(mNumSkills,
                            mActivity.getString(R.string.paid_no_skills_tagged_empty_state_singular),
                            mActivity.getString(R.string.paid_no_skills_tagged_empty_state_plural)));
                }
                imageView.setImageResource(R.drawable.skills_tag);
                break;
        }
    }
}
