package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Pairs a prompt with its collection. It has no identifier, so id() returns null.
 */
public class PromptCollectionResponse extends APIObject {

    @c_2("prompt")
    public Prompt prompt;

    @c_2("prompt_collection")
    public PromptCollection promptCollection;

    @Override
    protected String id() {
        return null;
    }
}
