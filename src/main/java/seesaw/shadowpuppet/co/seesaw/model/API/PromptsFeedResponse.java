package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptsFeedResponse extends APIObject
{

    @c_2("prompts")
    public APIObjectList<Prompt> promptsList;

    /**
     * Boxed Integer, so it can hold null, unlike an int field.
     */
    @c_2("assigned_prompt_count")
    public Integer assignedPromptCount;

    /**
     * Paging key. SectionDataResponse stores the same key as nextToken.
     */
    @c_2("last_key")
    public String lastKey;

    @Override
    protected String id()
    {
        return null;
    }
}
