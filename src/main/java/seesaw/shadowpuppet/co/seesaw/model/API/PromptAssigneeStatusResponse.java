/*
 * Gson-mapped status of one person: identity and display fields, a list of Item responses and a
 * raw status string. getMostRecentItem and getResponseStatus turn the raw fields into values
 * callers use, each with a fallback when data is missing.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;

public class PromptAssigneeStatusResponse extends APIObject {
    @SerializedName("person_id")
    public String personId;
    @SerializedName("profile_photo")
    public String profilePhoto;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("display_name")
    public String displayName;
    /**
     * Boxed Double, so it stays null when the key is absent instead of defaulting to 0.
     */
    @SerializedName("create_date")
    public Double createDate;
    @SerializedName("is_student_override")
    public boolean isStudentOverride;
    @SerializedName("responses")
    public APIObjectList<Item> responses;
    /**
     * Private so callers read it through getResponseStatus, which maps the string to the enum.
     */
    @SerializedName("response_status")
    private String responseStatus;

    @Override
    protected String id() {
        return null;
    }

    /**
     * Returns the element at index 0 of responses; null when the list is missing or empty.
     */
    public Item getMostRecentItem() {
        if (responses != null && !responses.isEmpty()) {
            return responses.get(0);
        }
        return null;
    }

    public enum ResponseStatus {
        /*
        "no_response" | "awaiting_approval" | "approved" | "draft"
         */
        NO_RESPONSE,
        AWAITING_APPROVAL,
        APPROVED,
        DRAFTED;
    }

    /**
     * Maps the four known strings to the enum, e.g. "draft" gives DRAFTED; a null or unrecognised
     * string falls through to NO_RESPONSE, so it reads the same as "no_response".
     */
    public ResponseStatus getResponseStatus() {
        if (responseStatus != null) {
            switch (responseStatus) {
                case "no_response":
                    return ResponseStatus.NO_RESPONSE;
                case "awaiting_approval":
                    return ResponseStatus.AWAITING_APPROVAL;
                case "approved":
                    return ResponseStatus.APPROVED;
                case "draft":
                    return ResponseStatus.DRAFTED;
            }
        }
        return ResponseStatus.NO_RESPONSE;
    }
}
