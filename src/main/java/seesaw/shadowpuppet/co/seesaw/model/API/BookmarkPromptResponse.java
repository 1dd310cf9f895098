/*
 * Gson-mapped result of bookmarking a prompt, holding the refreshed library info and the
 * duplicated prompt.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class BookmarkPromptResponse extends APIObject {

    @SerializedName("library_info")
    public PromptLibraryInfoResponse libraryInfo;

    @SerializedName("duplicated_prompt")
    public Prompt duplicatedPrompt;

    @Override
    protected String id() { return null;}
}
