/*
 * Gson-mapped split of students into two APIObjectList<Person> groups, those with parents and
 * those without, read from separate keys; either list is null when absent. No id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class ParentsInfoResponse extends APIObject {
    @SerializedName("students_with_parents")
    public APIObjectList<Person> studentsWithParents;

    @SerializedName("students_without_parents")
    public APIObjectList<Person> studentsWithoutParents;

    @Override
    protected String id() {
        return null;
    }
}
