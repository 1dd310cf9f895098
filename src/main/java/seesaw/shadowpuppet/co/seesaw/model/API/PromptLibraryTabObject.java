/*
 * Describes one prompt library tab as sent by the server, and builds the URL to fetch that tab's
 * page.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptLibraryTabObject extends APIObject
{
    public static final String MY_LIBRARY_TAB_SERVER_ID = "same_author";

    @SerializedName("id")
    public String id;

    @SerializedName("page_path")
    public String path;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("mobile_display_name")
    public String mobileDisplayName;

    @SerializedName("count")
    public int count;

    /**
     * Joins the shared API endpoint and this tab's page path with a slash, e.g. endpoint E and
     * path p give E/p; a null path puts the text null into the URL.
     */
    public String getBaseUrlForTab()
    {
        return NetworkAdaptor.getInstance().getApiEndPoint() + "/" + path;
    }

    @SerializedName("initial_grade_level")
    public String initialGradeLevel;

    @SerializedName("initial_subject_keyword")
    public String initialSubjectKeyword;

    @Override
    protected String id()
    {
        return id;
    }
}
