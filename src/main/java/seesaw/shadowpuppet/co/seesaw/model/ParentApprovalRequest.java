/*
 * Pairs the student and the parent Person from one request parsed by Gson. id() returns null,
 * since there is no id field.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ParentApprovalRequest extends APIObject {
    @SerializedName("student")
    public Person student;

    @SerializedName("parent")
    public Person parent;

    public ParentApprovalRequest() {
    }

    @Override
    protected String id() {
        return null;
    }
}
