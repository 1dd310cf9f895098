package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptLibraryTabObject extends APIObject
{
    public static final String MY_LIBRARY_TAB_SERVER_ID = "same_author";

    @c_2("id")
    public String id;

    @c_2("page_path")
    public String path;

    @c_2("display_name")
    public String displayName;

    @c_2("mobile_display_name")
    public String mobileDisplayName;

    @c_2("count")
    public int count;

    /**
     * Joins the API endpoint and path with one slash. For example, endpoint "E" and path "p/q"
     * give "E/p/q". path must not start with a slash or the result holds "//".
     */
    public String getBaseUrlForTab()
    {
        return NetworkAdaptor.getInstance().getApiEndPoint() + "/" + path;
    }

    @c_2("initial_grade_level")
    public String initialGradeLevel;

    @c_2("initial_subject_keyword")
    public String initialSubjectKeyword;

    @Override
    protected String id()
    {
        return id;
    }
}
