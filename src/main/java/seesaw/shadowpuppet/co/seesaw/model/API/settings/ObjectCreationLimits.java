/*
 * JSON settings object, read by Gson, giving per-account caps on how many prompts and prompt
 * collections may exist and on how long prompt, collection, profile, announcement and message
 * texts may be. Every field is a plain int with no initializer, so a key missing from the JSON
 * leaves that limit at zero.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.settings;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ObjectCreationLimits extends APIObject {

    /**
     * Fixed fallback character limits of 999; nothing in this class copies them into
     * announcementCharLimit or messageCharLimit.
     */
    public static final int DEFAULT_ANNOUNCEMENT_CHAR_LIMIT = 999;
    public static final int DEFAULT_MESSAGE_CHAR_LIMIT = 999;

    @SerializedName(value = "max_prompts_per_prompt_collection")
    public int maxPromptsInCollection;

    @SerializedName(value = "max_prompt_collections_per_account")
    public int maxPromptCollectionsPerAccount;

    @SerializedName(value = "prompt_name_character_limit")
    public int promptTeacherNameCharacterLimit;

    /**
     * The JSON prompt_text limit is stored under promptTeacherInstructionsCharacterLimit.
     */
    @SerializedName(value = "prompt_text_character_limit")
    public int promptTeacherInstructionsCharacterLimit;

    @SerializedName(value = "prompt_teacher_notes_character_limit")
    public int promptTeacherNotesCharacterLimit;

    @SerializedName(value = "prompt_collection_description_character_limit")
    public int promptCollectionDescCharLimit;

    @SerializedName(value = "prompt_collection_name_character_limit")
    public int promptCollectionNameCharLimit;

    @SerializedName(value = "public_profile_description_character_limit")
    public int publicProfileDescCharLimit;

    @SerializedName(value = "public_profile_display_name_character_limit")
    public int publicProfileDisplayNameCharLimit;

    @SerializedName(value = "announcement_character_limit")
    public int announcementCharLimit;

    @SerializedName(value = "message_character_limit")
    public int messageCharLimit;

    @Override
    protected String id() {
        return null;
    }

}
