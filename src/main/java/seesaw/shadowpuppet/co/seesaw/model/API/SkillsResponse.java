/*
 * Holds skills, students and skill data decoded from JSON. Skill instances can also be made as
 * id-only placeholders via getSkillsFromIds and filled in later with updateWithValuesFrom.
 * isEligibleForFilter matches a skill against search text.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCSkill;

public class SkillsResponse extends APIObject
{
    @SerializedName("skills")
    public APIObjectList<Skill> skills;

    @SerializedName("students")
    public APIObjectList<SkillPerson> students;

    @SerializedName("data")
    public List<MCSkill> mcSkills;

    @SerializedName("total_skill_count")
    public int totalSkillCount;

    /**
     * Skill record; its id is the server id.
     */
    public static class Skill extends APIObject
    {
        @SerializedName("id")
        public String id;

        @SerializedName("code")
        public String code;

        @SerializedName("name")
        public String name;

        @SerializedName("grade_level")
        public String gradeLevel;

        @SerializedName("is_archived")
        public boolean isArchived;

        @SerializedName("display_name")
        public String displayName;

        @SerializedName("description")
        public String description;

        @SerializedName("subject")
        public String subject;

        @SerializedName("category")
        public String category;

        @SerializedName("is_org")
        public boolean isOrg;

        /**
         * Private, so only getSkillsFromIds builds id-only instances; every other field keeps its
         * default.
         */
        private Skill(String id)
        {
            this.id = id;
        }

        /**
         * One placeholder per id, in input order; duplicates give separate objects, an empty list
         * gives an empty result, and a null list throws NullPointerException.
         */
        public static List<Skill> getSkillsFromIds(List<String> ids)
        {
            List<Skill> skills = new ArrayList<>();

            for(String id : ids)
            {
                skills.add(new Skill(id));
            }

            return skills;
        }

        @Override
        protected String id()
        {
            return id;
        }

        /**
         * Strips a leading lowercase "grade" and trims, then lowercases and checks for a substring
         * in grade level, code, display name, description or subject; name and category are not
         * searched. Example: "grade 3" becomes "3" and matches gradeLevel "3". "Grade 3" keeps its
         * prefix because startsWith is case-sensitive, so it searches for "grade 3". An empty
         * filter matches any skill with one of those fields non-null.
         */
        public boolean isEligibleForFilter(CharSequence filter)
        {
            String filterString = filter.toString();

            if (filterString.startsWith("grade"))
            {
                filterString = filterString.replaceFirst("grade", "");

                filterString = filterString.trim();
            }

            filterString = filterString.toLowerCase();

            return (gradeLevel != null && gradeLevel.toLowerCase().contains(filterString))
                    || (code != null && code.toLowerCase().contains(filterString))
                    || (displayName != null && displayName.toLowerCase().contains(filterString))
                    || (description != null && description.toLowerCase().contains(filterString))
                    || (subject != null && subject.toLowerCase().contains(filterString));
        }

        /**
         * Copies every field but id, so a placeholder keeps its identity while taking the full
         * data.
         */
        public void updateWithValuesFrom(Skill otherSkill)
        {
            this.gradeLevel = otherSkill.gradeLevel;
            this.code = otherSkill.code;
            this.displayName = otherSkill.displayName;
            this.name = otherSkill.name;
            this.isArchived = otherSkill.isArchived;
            this.description = otherSkill.description;
            this.subject = otherSkill.subject;
            this.category = otherSkill.category;
            this.isOrg = otherSkill.isOrg;
        }
    }

    /**
     * Student entry; its id comes from the person_id key.
     */
    public class SkillPerson extends APIObject
    {
        @SerializedName("display_name")
        public String displayName;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;

        @SerializedName("person_id")
        public String id;

        @SerializedName("profile_photo_url")
        public String profilePhotoUrl;

        @Override
        protected String id()
        {
            return id;
        }
    }

    @Override
    protected String id()
    {
        return null;
    }
}
