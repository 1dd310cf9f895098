/*
 * Gson-mapped collection with a name, description, author, colour theme, and the ids of its
 * prompts alongside a separate count. id() returns prompt_collection_id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class PromptCollection extends APIObject {
    @SerializedName("prompt_collection_id")
    public String collectionId;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("prompt_ids")
    public APIObjectList<String> promptIds;

    /**
     * Parsed independently of promptIds; nothing here derives one from the other.
     */
    @SerializedName("prompt_count")
    public int promptCount;

    @SerializedName("theme")
    public AppTheme colorTheme;

    @SerializedName("author_id")
    public String authorId;


    @Override
    protected String id() {
        // Unlike the response envelopes in this package, which return null, this gives the
        // collection's own identifier.
        return collectionId;
    }
}
