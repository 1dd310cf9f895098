/*
 * Holds the server's answer on whether to refresh the feed and the title for the refresh button.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ShouldRefreshFeedResponse extends APIObject
{
    @SerializedName("button_title")
    public String buttonTitle;

    /**
     * False when the JSON omits should_refresh.
     */
    @SerializedName("should_refresh")
    public boolean shouldRefresh;

    @Override
    protected String id()
    {
        return null;
    }
}
