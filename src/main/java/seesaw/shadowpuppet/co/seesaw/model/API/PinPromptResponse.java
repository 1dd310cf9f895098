/*
 * Holds the server's reply to pinning a prompt: Gson fills the prompt field from pinned_prompt and
 * the remaining prompts from unpinned_prompts. Its id() returns null, so the response itself
 * carries no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Response received when pinning a prompt
 */
public class PinPromptResponse extends APIObject {

    /**
     * Pinned prompt
     */
    @SerializedName("pinned_prompt")
    public Prompt prompt;

    /**
     * Updated un-pinned prompts
     */
    @SerializedName("unpinned_prompts")
    public APIObjectList<Prompt> unpinnedPrompts;

    @Override
    protected String id() {
        return null;
    }

}
