package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * The student plus whether students can be merged. It has no identity.
 */
public class StudentInfoResponse extends APIObject
{
    @c_2("student")
    public Person student;

    @c_2("can_merge_students")
    public boolean canMergeStudents;

    @Override
    protected String id() {
        return null;
    }
}
