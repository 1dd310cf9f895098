/*
 * Shows one skill's score as a row of stars, each tinted with a color picked per score from the
 * session's class settings. init chooses the layout, sets the star count and can switch the row to
 * grey styling. setSkill binds an assessment and writes each rating change back into
 * assessment.score. Its callback fires only for user changes or the tablet-only clear button.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.RatingBarUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class SkillRatingBar extends LinearLayout {
    public interface SkillRatingCallback {
        void didChangeSkillsRating(Item item, ItemAssessment itemAssessment);
    }

    /**
     * Example: with six colors and a null at index 2, a score of 2 uses the color at index 5.
     */
    private String getColorForScore(int rating) {
        List<String> colors = Session.getInstance().getClassObject().scoreColors;
        String color = colors.get(rating);
        // Fall back to the last configured color when none is set for this score
        if (color == null) {
            color = colors.get(colors.size() - 1);
        }
        return color;
    }

    public SkillRatingBar(Context context) {
        super(context);
        init(true, true);
    }

    public SkillRatingBar(Context context, boolean overrideStyle, boolean allowInline) {
        super(context);
        init(overrideStyle, allowInline);
    }

    public SkillRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(true, true);
    }

    private void init(boolean overrideStyle, boolean allowInline) {
        Context context = getContext();
        Resources resources = getResources();

        // The inline layout is used only on tablets when allowInline is true; the one-argument and
        // XML constructors pass true for both flags.
        if (allowInline && AppUtils.isTablet(context)) {
            inflate(context, R.layout.item_skills_rating_view_inline, this);
        } else {
            inflate(context, R.layout.item_skills_rating_view, this);
        }

        RatingBar ratingBar = findViewById(R.id.skill_rating_bar);
        ratingBar.setNumStars(Session.getInstance().getClassObject().skillsRatingScale);
        // A step of 1 keeps ratings whole, and the number of stars follows skillsRatingScale.
        ratingBar.setStepSize(1);

        TextView skillName = findViewById(R.id.skill_name);

        if (overrideStyle == false) {
            skillName.setTextColor(resources.getColor(R.color.default_text_color));

            ImageView cap = findViewById(R.id.skills_bar_cap);
            cap.setImageResource(R.drawable.ic_hat_fill);
            cap.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_gray), PorterDuff.Mode.SRC_IN);
            ratingBar.getProgressDrawable().setColorFilter(resources.getColor(R.color.light_grey_color), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setSkill(Item item, ItemAssessment assessment, SkillRatingCallback callback) {
        Context context = getContext();
        inflate(context, R.layout.item_skills_rating_view, null);

        RatingBar ratingBar = findViewById(R.id.skill_rating_bar);
        int rating = assessment.score;
        // The listener is detached before the stored score is shown, so the initial value does not
        // trigger the callback.
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setRating(rating);
        RatingBarUtils.setRatingColor(ratingBar, getColorForScore(rating));

        TextView skillName = findViewById(R.id.skill_name);
        skillName.setText(assessment.name);

        Button button = findViewById(R.id.skill_clear_button);
        boolean isTablet = AppUtils.isTablet(context);

        if (isTablet) {
            // A programmatic setRating does not count as a user change, so the callback is called
            // directly here.
            button.setOnClickListener((View view) -> {
                ratingBar.setRating(0);
                assessment.score = 0;
                callback.didChangeSkillsRating(item, assessment);
            });
        } else {
            button.setVisibility(View.GONE);
        }

        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating1, fromUser) -> {
            // The float rating is cast to an int, so 3.0 becomes 3, and the color follows it; the
            // assessment is updated on every change.
            int score = (int) rating1;
            ratingBar1.setRating(score);
            RatingBarUtils.setRatingColor(ratingBar1, getColorForScore(score));

            assessment.score = score;

            if (fromUser) {
                callback.didChangeSkillsRating(item, assessment);
            }
        });
    }

}
