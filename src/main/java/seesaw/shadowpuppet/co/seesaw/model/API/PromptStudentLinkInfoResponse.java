package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptStudentLinkInfoResponse extends APIObject
{
    public enum ActionType
    {
        OpenPromptDetails,
        OpenPromptResponse,
        Unknown
    }

    @c_2("action")
    public String actionString;

    @c_2("prompt_id")
    public String promptId;

    @c_2("class_id")
    public String classId;

    @c_2("response_item_id")
    public String responseItemId;

    /**
     * Matching is case-sensitive and any other action maps to Unknown. actionString must be
     * non-null.
     */
    public ActionType getActionType()
    {
        if (actionString.equals("open_prompt_details"))
        {
            return ActionType.OpenPromptDetails;
        }
        else if (actionString.equals("open_prompt_response"))
        {
            return ActionType.OpenPromptResponse;
        }
        else
        {
            return ActionType.Unknown;
        }
    }

    @Override
    protected String id()
    {
        return null;
    }
}
