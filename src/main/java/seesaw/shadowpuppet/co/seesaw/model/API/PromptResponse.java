package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptResponse extends APIObject
{
    @c_2("prompt")
    public Prompt prompt;

    /**
     * Identity comes from the wrapped prompt, so prompt must be non-null.
     */
    @Override
    protected String id()
    {
        return prompt.id();
    }
}
