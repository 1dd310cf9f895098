/*
 * Gson model for a response whose "students" key holds a list of Person objects; id() returns
 * null, so the response itself carries no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Response holding a list of students.
 */
public class StudentListResponse extends APIObject {
    @SerializedName("students")
    public APIObjectList<Person> students;

    @Override protected String id() {
        return null;
    }

}
