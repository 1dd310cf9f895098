package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ParentApprovalRequest extends APIObject {
    @c_2("student")
    public Person student;

    @c_2("parent")
    public Person parent;

    public ParentApprovalRequest() {
    }

    /**
     * Has no id of its own; it is identified by its student and parent.
     */
    @Override
    protected String id() {
        return null;
    }
}
