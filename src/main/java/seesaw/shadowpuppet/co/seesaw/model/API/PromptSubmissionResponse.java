package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Submission result holding the prompt plus the success title and message text. It has no
 * identity.
 */
public class PromptSubmissionResponse extends APIObject
{
    @c_2("prompt")
    public Prompt prompt;

    @c_2("success_title")
    public String successTitle;

    @c_2("success_message")
    public String successMessage;

    @Override
    protected String id()
    {
        return null;
    }
}
