package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Whether the feed should refresh, plus the button title text.
 */
public class ShouldRefreshFeedResponse extends APIObject
{
    @c_2("button_title")
    public String buttonTitle;

    @c_2("should_refresh")
    public boolean shouldRefresh;

    @Override
    protected String id()
    {
        return null;
    }
}
