/*
 * Gson-mapped email content: the subject, an HTML body and the list of recipient addresses. id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class EmailResponse extends APIObject {
    @SerializedName("subject")
    public String subject;

    @SerializedName("html_body")
    public String body;

    @SerializedName("to")
    public List<String> toEmailAddress;

    @Override
    protected String id() { return null;}
}
