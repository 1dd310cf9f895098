package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Title, message and button label for an alert. id() returns null for it.
 */
public class ServerAlert extends APIObject {

    @c_2("title")
    public String title;

    @c_2("message")
    public String message;

    @c_2("button_title")
    public String buttonTitle;

    @Override
    protected String id() {
        return null;
    }
}
