/*
 * Gson-mapped result of adding a child, carrying the class, the parent person, the student and
 * whether the link still needs approval.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class AddChildResponse extends APIObject {
    @SerializedName("class")
    public MCClass classObject;

    @SerializedName("person")
    public Person parent;

    @SerializedName("student")
    public Person student;

    /**
     * A primitive boolean, so it reads as false when the key is absent.
     */
    @SerializedName("need_approval")
    public boolean needApproval;

    @Override
    protected String id() { return null;}
}
