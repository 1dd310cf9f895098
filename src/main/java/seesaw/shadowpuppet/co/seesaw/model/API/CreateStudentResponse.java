/*
 * Gson-mapped result of creating a student, returning the class and the new student record. id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class CreateStudentResponse extends APIObject {
    @SerializedName("class")
    public MCClass classObject;

    @SerializedName("student")
    public Person student;

    @Override
    protected String id() { return null;}
}
