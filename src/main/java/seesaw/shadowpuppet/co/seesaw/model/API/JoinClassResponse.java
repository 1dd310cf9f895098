package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * Result of joining a class: user and class tokens plus the person and class objects. It has no
 * identifier, so id() returns null.
 */
public class JoinClassResponse extends APIObject {

    @c_2("user_token")
    public String userToken;

    @c_2("person")
    public Person person;

    @c_2("class_token")
    public String classToken;

    @c_2("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
