/*
 * Gson-mapped result holding a user token and a Person, plus a class token and the MCClass read
 * from the "class" key; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class JoinClassResponse extends APIObject {

    @SerializedName("user_token")
    public String userToken;

    @SerializedName("person")
    public Person person;

    @SerializedName("class_token")
    public String classToken;

    @SerializedName("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
