package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Groups of skill filters plus a total count. SkillFilterListManager reads skillFilters by index.
 */
public class SkillsFilterResponse extends APIObject
{
    @c_2("filters")
    public List<SkillFilterList> skillFilters;

    @c_2("total_skill_count")
    public int totalSkillsCount;

    public class SkillFilter extends APIObject
    {
        @c_2("name")
        public String name;

        /**
         * SkillFilterListManager hashes this into filter ids, so it must be non-null for that.
         */
        @c_2("filter_val")
        public String filterVal;

        @Override
        protected String id()
        {
            return null;
        }
    }

    public class SkillFilterList extends APIObject
    {
        /**
         * Hashed into the list id by SkillFilterListManager, so it must be non-null.
         */
        @c_2("name")
        public String name;

        @c_2("values")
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
