/*
 * Holds the server's reply to a prompt submission: the resulting prompt plus a title and message
 * for a success notice, decoded from JSON.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptSubmissionResponse extends APIObject
{
    @SerializedName("prompt")
    public Prompt prompt;

    @SerializedName("success_title")
    public String successTitle;

    @SerializedName("success_message")
    public String successMessage;

    @Override
    protected String id()
    {
        return null;
    }
}
