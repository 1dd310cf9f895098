/*
 * Gives indexed access to a skills filter response's groups and their filters: counts, items,
 * names and long ids per group and per filter.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

public class SkillFilterListManager
{
    private SkillsFilterResponse skillFilterResponse;

    public SkillFilterListManager(SkillsFilterResponse skillsFilterResponse)
    {
        this.skillFilterResponse = skillsFilterResponse;
    }

    /**
     * Every method indexes skillFilters directly, and an index out of range throws
     * IndexOutOfBoundsException. Gives the same result as getSkillFilterListCount(int).
     */
    public int getNumFiltersForGroup(int groupIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).skillFilters.size();
    }

    public SkillsFilterResponse.SkillFilter getSkillFilter(int groupIndex, int filterIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).skillFilters.get(filterIndex);
    }

    /**
     * Derives a long id from the filter value's String hash, so equal values always share an id.
     * Different values can also collide, and a null filterVal throws.
     */
    public long getSkillFilterId(int groupIndex, int filterIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).skillFilters.get(filterIndex).filterVal.hashCode();
    }

    public SkillsFilterResponse.SkillFilterList getSkillFilterList(int groupIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex);
    }

    public int getSkillFilterListCount()
    {
        return this.skillFilterResponse.skillFilters.size();
    }

    /**
     * Same hashing scheme, applied to the group name.
     */
    public long getSkillFilterListId(int groupIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).name.hashCode();
    }

    public String getSkillFilterListName(int groupIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).name;
    }

    public int getSkillFilterListCount(int groupIndex)
    {
        return this.skillFilterResponse.skillFilters.get(groupIndex).skillFilters.size();
    }
}
