/*
 * Holds skill filter groups decoded from JSON, each group a named list of filters with a name and
 * a filter value, plus the total skill count.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SkillsFilterResponse extends APIObject
{
    @SerializedName("filters")
    public List<SkillFilterList> skillFilters;

    @SerializedName("total_skill_count")
    public int totalSkillsCount;

    /**
     * Single filter option; filterVal is the value hashed for its list id.
     */
    public class SkillFilter extends APIObject
    {
        @SerializedName("name")
        public String name;

        @SerializedName("filter_val")
        public String filterVal;

        @Override
        protected String id()
        {
            return null;
        }
    }

    /**
     * One group: its name and filters; SkillFilterListManager reads these by index.
     */
    public class SkillFilterList extends APIObject
    {
        @SerializedName("name")
        public String name;

        @SerializedName("values")
        public List<SkillFilter> skillFilters;

        @Override
        protected String id()
        {
            return null;
        }
    }

    @Override
    protected String id()
    {
        return null;
    }
}
