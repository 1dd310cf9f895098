/*
 * Gson envelope holding a Prompt under "prompt" and a PromptCollection under "prompt_collection";
 * either may be null when its key is missing, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class PromptCollectionResponse extends APIObject {

    @SerializedName("prompt")
    public Prompt prompt;

    @SerializedName("prompt_collection")
    public PromptCollection promptCollection;

    @Override
    protected String id() {
        return null;
    }
}
