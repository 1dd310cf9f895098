/*
 * Holds the prompt library's setup data decoded from JSON by Gson, and builds the paired option
 * lists a filter picker needs: display strings shown to the user and keywords sent back to the
 * server. Each display list and its keyword list are built lazily, once, and cached in private
 * fields. Both lists of a pair share one order: a leading catch-all entry followed either by
 * districts then orgs, or by subjects. The keyword lookups rely on that alignment, turning a
 * chosen display string into the keyword at the same index.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.home.PromptLibraryPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class PromptLibraryInfoResponse extends APIObject
{
    @SerializedName("public_profile")
    public PublicProfileAPIObject publicProfile;

    @SerializedName("tabs")
    public APIObjectList<PromptLibraryTabObject> tabs;

    @SerializedName("subjects")
    public APIObjectList<Subject> subjects;

    @SerializedName("orgs_and_districts")
    public OrgAndDistrictAPIObject orgsAndDistricts;

    @SerializedName("user_prompt_count")
    public int numSavedPrompts;

    @SerializedName("initial_tab_id")
    public String initialTabId;

    /**
     * Lazily filled caches; once built they are never rebuilt, so later changes to
     * orgsAndDistricts or subjects are not reflected.
     */
    private List<String> mSchoolsAndDistrictsStrings;
    private List<String> mSchoolsAndDistrictsKeywords;
    private List<String> mSubjectDisplayStrings;
    private List<String> mSubjectKeywords;

    /**
     * Ensures both cached lists exist, then maps by position, so the first entry yields null.
     * Example: one district and two orgs give four entries in each list, and the display string at
     * index 2 returns the first org's id. A string not in the list gives index -1, and get throws
     * IndexOutOfBoundsException.
     */
    public String getSchoolOrDistrictKeywordFromDisplayString(String displayString)
    {
        mSchoolsAndDistrictsStrings = getSchoolsAndDistrictsDisplayStrings();
        mSchoolsAndDistrictsKeywords = getSchoolsAndDistrictsKeywords();

        int index = mSchoolsAndDistrictsStrings.indexOf(displayString);
        String keyword = mSchoolsAndDistrictsKeywords.get(index);

        return keyword;
    }

    public List<String> getSchoolsAndDistrictsDisplayStrings()
    {
        if (mSchoolsAndDistrictsStrings == null)
        {
            mSchoolsAndDistrictsStrings = new ArrayList<>();

            // Index 0 is the catch-all option, whose wording depends on whether any districts
            // exist; its keyword at the same index is null.
            String myStuff = hasDistricts() ? PromptLibraryPresenter.PROMPT_LIBRARY_MY_SCHOOLS_AND_DISTRICTS_STRING : PromptLibraryPresenter.PROMPT_LIBRARY_MY_SCHOOLS_STRING;
            mSchoolsAndDistrictsStrings.add(myStuff);

            // Requires orgsAndDistricts and its districts and orgs lists to be non-null. Districts
            // go before orgs here and in getSchoolsAndDistrictsKeywords, keeping the two lists
            // index-aligned.
            for (OrgOrDistrictAPIObject district : orgsAndDistricts.districts.objects)
            {
                mSchoolsAndDistrictsStrings.add(district.displayName);
            }
            for (OrgOrDistrictAPIObject school : orgsAndDistricts.orgs.objects)
            {
                mSchoolsAndDistrictsStrings.add(school.displayName);
            }
        }

        return mSchoolsAndDistrictsStrings;
    }

    public List<String> getSchoolsAndDistrictsKeywords()
    {
        if (mSchoolsAndDistrictsKeywords == null)
        {
            mSchoolsAndDistrictsKeywords = new ArrayList<>();

            mSchoolsAndDistrictsKeywords.add(null);

            for (OrgOrDistrictAPIObject district : orgsAndDistricts.districts.objects)
            {
                mSchoolsAndDistrictsKeywords.add(district.id);
            }
            for (OrgOrDistrictAPIObject school : orgsAndDistricts.orgs.objects)
            {
                mSchoolsAndDistrictsKeywords.add(school.id);
            }
        }

        return mSchoolsAndDistrictsKeywords;
    }

    public List<String> getSubjectDisplayStrings()
    {
        if (mSubjectDisplayStrings == null)
        {
            mSubjectDisplayStrings = new ArrayList<>();

            mSubjectDisplayStrings.add(PromptLibraryPresenter.PROMPT_LIBRARY_ALL_SUBJECTS_STRING);

            for (Subject subject : subjects.objects)
            {
                mSubjectDisplayStrings.add(subject.displayName);
            }
        }

        return mSubjectDisplayStrings;
    }

    public String getSubjectKeywordFromDisplayString(String displayString)
    {
        mSubjectDisplayStrings = getSubjectDisplayStrings();
        mSubjectKeywords = getSubjectKeywords();

        int index = mSubjectDisplayStrings.indexOf(displayString);
        String keyword = mSubjectKeywords.get(index);

        return keyword;
    }

    public List<String> getSubjectKeywords()
    {
        if (mSubjectKeywords == null)
        {
            mSubjectKeywords = new ArrayList<>();

            mSubjectKeywords.add(null);

            for (Subject subject : subjects.objects)
            {
                mSubjectKeywords.add(subject.keyword);
            }
        }

        return mSubjectKeywords;
    }

    public boolean hasDistricts()
    {
        return orgsAndDistricts != null && (!orgsAndDistricts.districts.isEmpty());
    }

    @Override
    protected String id()
    {
        return null;
    }
}
