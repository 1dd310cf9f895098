package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptDetailsResponse extends APIObject {
    @c_2("prompt")
    public Prompt prompt;

    @c_2("assignees")
    public List<PromptAssigneeStatusResponse> assigneeStatusResponses;

    /**
     * Uses the prompt's id and throws NullPointerException when prompt is null.
     */
    @Override
    protected String id() {
        return prompt.promptId;
    }
}
