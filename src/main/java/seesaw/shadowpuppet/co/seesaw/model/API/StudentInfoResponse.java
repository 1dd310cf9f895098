/*
 * Holds one student and whether students can be merged, decoded from JSON; the response has no id
 * of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class StudentInfoResponse extends APIObject
{
    @SerializedName("student")
    public Person student;

    @SerializedName("can_merge_students")
    public boolean canMergeStudents;

    @Override
    protected String id() {
        return null;
    }
}
