/*
 * Gson-mapped prompt together with the status of each of its assignees; it takes its id from the
 * prompt.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptDetailsResponse extends APIObject {
    @SerializedName("prompt")
    public Prompt prompt;

    @SerializedName("assignees")
    public List<PromptAssigneeStatusResponse> assigneeStatusResponses;

    @Override
    protected String id() {
        // Throws NullPointerException when prompt is null.
        return prompt.promptId;
    }
}
