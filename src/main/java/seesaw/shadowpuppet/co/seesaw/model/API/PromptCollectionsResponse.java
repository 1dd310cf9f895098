/*
 * Gson envelope wrapping an APIObjectList of PromptCollection from "prompt_collections"; the
 * response has no identifier, while each collection reports its own collection id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class PromptCollectionsResponse extends APIObject {

    @SerializedName("prompt_collections")
    public APIObjectList<PromptCollection> promptCollections;

    @Override
    protected String id() {
        return null;
    }
}
