package seesaw.shadowpuppet.co.seesaw.model.API;

import d.d.d.y.c_2;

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
    @c_2("pinned_prompt")
    public Prompt prompt;

    /**
     * Updated un-pinned prompts
     */
    @c_2("unpinned_prompts")
    public APIObjectList<Prompt> unpinnedPrompts;

    /**
     * This response has no identifier of its own, so id() always returns null.
     */
    @Override
    protected String id() {
        return null;
    }

}
