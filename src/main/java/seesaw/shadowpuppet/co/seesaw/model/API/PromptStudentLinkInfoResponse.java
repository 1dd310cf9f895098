/*
 * Holds a student link's action and target ids decoded from JSON, and maps the raw action string
 * to an enum.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptStudentLinkInfoResponse extends APIObject
{
    public enum ActionType
    {
        OpenPromptDetails,
        OpenPromptResponse,
        Unknown
    }

    @SerializedName("action")
    public String actionString;

    @SerializedName("prompt_id")
    public String promptId;

    @SerializedName("class_id")
    public String classId;

    @SerializedName("response_item_id")
    public String responseItemId;

    /**
     * Exact, case-sensitive match on the two known action strings; any other value gives Unknown,
     * while a null actionString throws NullPointerException.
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

    /**
     * Returns null: the link has no id of its own.
     */
    @Override
    protected String id()
    {
        return null;
    }
}
