/*
 * Gson-mapped class join code, with its end date and a text describing how long the code lasts.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ClassJoinCodeResponse  extends APIObject {

    @SerializedName("join_code")
    public String joinCode;

    /**
     * Holds the "join_code_end_date" number as a long. Gson reads it from the JSON number without
     * any conversion.
     */
    @SerializedName("join_code_end_date")
    public long joinCodeExpDateSeconds;

    @SerializedName("join_code_length_text")
    public String joinCodeLengthText;

    @Override
    protected String id() { return null;}
}
