/*
 * Holds skill sections, assessment scores and score colours decoded from JSON, and builds the
 * labels for the allowed rating scales.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SkillListsResponse extends APIObject
{
    /**
     * Inclusive bounds of the rating scale sizes offered by getSkillRatingScales.
     */
    public static final int MIN_SKILL_SCALE = 3;
    public static final int MAX_SKILL_SCALE = 6;

    @SerializedName("sections")
    public List<SkillList> skillLists;

    @SerializedName("assessments")
    public Assessment[] assessments;

    /**
     * Keyed by integer score; values are strings as sent.
     */
    @SerializedName("score_colors")
    public Map<Integer, String> scoreColors;

    public static class Assessment extends APIObject
    {
        public Assessment()
        {
        }

        @SerializedName("skill_id")
        public String skillId;

        @SerializedName("score")
        public float score;

        @Override
        protected String id()
        {
            return null;
        }
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing SkillListsResponse.
     */
    public class SkillList extends APIObject
    {
        @SerializedName("name")
        public String name;

        @SerializedName("objects")
        public List<SkillsResponse.Skill> skills;

        @Override
        protected String id()
        {
            return null;
        }
    }

    /**
     * Produces one label per scale size from 3 to 6, joining the number and the localized stars
     * text with a space: four entries, "3 <text>" through "6 <text>".
     */
    public static List<String> getSkillRatingScales(Context context)
    {
        String ratingText = context.getString(R.string.skills_rating_stars);

        List<String> ratings = new ArrayList<>();

        for (int i = MIN_SKILL_SCALE; i <= MAX_SKILL_SCALE; i++)
        {
            String rating = Integer.toString(i) + " " + ratingText;
            ratings.add(rating);
        }

        return ratings;
    }

    @Override
    protected String id()
    {
        return null;
    }
}
