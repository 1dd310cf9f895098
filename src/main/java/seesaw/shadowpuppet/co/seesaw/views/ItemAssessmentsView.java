/*
 * Renders a list of item assessments as coloured tag chips in a flow layout, one chip per
 * assessment. Each chip is a LinearLayout with a rounded background tinted by the assessment's
 * colour, wrapping a single-line white TextView. setAssessments appends chips and prepareForReuse
 * removes them, so a recycled view is cleared before it is filled again.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.views.FlowLayout.FlowLayout;

public class ItemAssessmentsView extends FlowLayout {

    private final Context mContext;
    private List<TextView> mTextViews = new LinkedList<>();

    {
       // The instance initializer runs after the FlowLayout constructor but before each
       // constructor body, so setupViews runs before mContext is assigned and must not use it.
       setupViews();
    }


    public ItemAssessmentsView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ItemAssessmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public ItemAssessmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    private void setupViews() {
        setOrientation(HORIZONTAL);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(3, 3, 3, 3);
        setLayoutParams(params);
    }

    public void prepareForReuse() {
        removeAllViews();
        mTextViews.clear();
    }

    /**
     * Chips are added after any existing children; calling this twice without prepareForReuse
     * shows both sets.
     */
    public void setAssessments(List<ItemAssessment> assessments) {
        for (ItemAssessment assessment : assessments) {

            Resources resources = getResources();

            TextView tagTextView = new TextView(getContext());
            tagTextView.setLayoutParams(new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            int rating = assessment.score;
            // A score of zero shows only the name; any other score, e.g. 4, is formatted together
            // with the name into the star-rating string.
            if (rating == 0) {
                tagTextView.setText(assessment.name);
            } else {
                tagTextView.setText(resources.getString(R.string.skills_item_star_rating, rating, assessment.name));
            }
            // Padding and margins here are raw pixels, while the text size comes from a dimension
            // resource in pixels.
            tagTextView.setPadding(10, 5, 10, 5);
            tagTextView.setMaxLines(1);
            tagTextView.setTextColor(0xFFFFFFFF);
            tagTextView.setEllipsize(TextUtils.TruncateAt.END);
            tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.folder_name_text_size));
            mTextViews.add(tagTextView);

            LinearLayout tagLayout = new LinearLayout(getContext());
            FlowLayout.LayoutParams tagLayoutParams = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tagLayoutParams.setMargins(5, 5, 5, 5);
            tagLayout.setLayoutParams(tagLayoutParams);
            tagLayout.setBackgroundResource(R.drawable.tags_rounded_corners);
            // The cast requires the tags_rounded_corners background to inflate as a
            // GradientDrawable, otherwise it throws ClassCastException.
            GradientDrawable shapeDrawable = (GradientDrawable) tagLayout.getBackground();
            shapeDrawable.setColor(assessment.getColor());
            tagLayout.addView(tagTextView);

            addView(tagLayout);
        }
    }
}
