/*
 * Holds a prompts list decoded from the JSON prompts key; id() returns null, so the response has
 * no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptsFeedCalendarResponse extends APIObject
{
    @SerializedName("prompts")
    public APIObjectList<Prompt> promptsList;

    @Override
    protected String id()
    {
        return null;
    }
}
