/*
 * Gson-mapped class short code plus the "short_code_age" value, held as a double. id() returns
 * null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ClassShortCodeResponse extends APIObject {
    @SerializedName("short_code")
    public String shortCode;

    @SerializedName("short_code_age")
    public double validDuration;

    @Override
    protected String id() { return null;}
}
