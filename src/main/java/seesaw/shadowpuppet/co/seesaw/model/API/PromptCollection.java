package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class PromptCollection extends APIObject {
    @c_2("prompt_collection_id")
    public String collectionId;

    @c_2("name")
    public String name;

    @c_2("description")
    public String description;

    @c_2("prompt_ids")
    public APIObjectList<String> promptIds;

    /**
     * promptCount is stored as received and is not computed from promptIds.size().
     */
    @c_2("prompt_count")
    public int promptCount;

    @c_2("theme")
    public AppTheme colorTheme;

    @c_2("author_id")
    public String authorId;


    /**
     * Identified by collectionId, so id() is null whenever that field is unset.
     */
    @Override
    protected String id() {
        return collectionId;
    }
}
