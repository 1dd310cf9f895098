/*
 * Holds one prompts feed response: the prompts, an assigned prompt count and a last_key value, all
 * decoded from JSON.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptsFeedResponse extends APIObject
{

    @SerializedName("prompts")
    public APIObjectList<Prompt> promptsList;

    /**
     * Boxed Integer, so it stays null when the JSON omits the count.
     */
    @SerializedName("assigned_prompt_count")
    public Integer assignedPromptCount;

    @SerializedName("last_key")
    public String lastKey;

    @Override
    protected String id()
    {
        return null;
    }
}
