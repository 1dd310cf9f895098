/*
 * Wraps a single prompt decoded from JSON; its id is the prompt's id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptResponse extends APIObject
{
    @SerializedName("prompt")
    public Prompt prompt;

    /**
     * Requires prompt to be non-null.
     */
    @Override
    protected String id()
    {
        return prompt.id();
    }
}
