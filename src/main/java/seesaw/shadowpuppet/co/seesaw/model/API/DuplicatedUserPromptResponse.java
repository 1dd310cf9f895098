/*
 * Gson-mapped duplicated prompt. Its id comes from that prompt, so prompt must be set before id()
 * is called.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class DuplicatedUserPromptResponse extends APIObject {

    @SerializedName("duplicated_prompt")
    public Prompt prompt;

    @Override
    protected String id() { return prompt.id();}
}
