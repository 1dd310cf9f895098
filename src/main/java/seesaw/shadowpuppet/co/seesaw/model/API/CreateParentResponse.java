/*
 * Gson-mapped result of creating a parent account: the parent person, the class, the student and
 * whether approval is still needed.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class CreateParentResponse extends APIObject {
    @SerializedName("person")
    public Person parent;

    @SerializedName("class")
    public MCClass classObject;

    @SerializedName("student")
    public Person student;

    @SerializedName("need_approval")
    public boolean needApproval;

    @Override
    protected String id() { return null;}
}
