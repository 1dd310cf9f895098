/*
 * Lays out one interactive skill rating bar per assessment of an item in a vertical flow layout,
 * handing each bar the item, its skill and the caller's rating callback.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.views.FlowLayout.FlowLayout;

public class ItemSkillsView extends FlowLayout {

    public ItemSkillsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    private void setupViews() {
        setOrientation(VERTICAL);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 3 dp margin is converted to pixels so the spacing matches across screen densities.
        int margin = DimensionUtils.dpToPixels(getContext(), 3);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(params);
    }

    public void addSkills(Item item, List<ItemAssessment> skills, SkillRatingBar.SkillRatingCallback callback) {
        // Bars are appended after existing children, so prepareForReuse must run first when the
        // view is recycled.
        for (ItemAssessment skill : skills) {
            SkillRatingBar ratingBar = new SkillRatingBar(getContext(), true, true);
            ratingBar.setSkill(item, skill, callback);
            addView(ratingBar);
        }
    }

    public void prepareForReuse() {
        removeAllViews();
    }
}
