package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * Outcome with a success flag, a title, a message and the class. It has no identifier, so id()
 * returns null.
 */
public class PendingApprovalResultResponse extends APIObject {
    @c_2("class")
    public MCClass mcClass;

    @c_2("succeed")
    public boolean succeed;

    @c_2("title")
    public String title;

    @c_2("message")
    public String message;

    @Override
    protected String id() {
        return null;
    }
}
