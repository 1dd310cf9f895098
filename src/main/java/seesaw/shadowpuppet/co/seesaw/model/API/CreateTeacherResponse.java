/*
 * Gson-mapped result of creating a teacher account: the person, a user token and feature flags.
 * id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class CreateTeacherResponse extends APIObject {
    @SerializedName("person")
    public Person person;

    @SerializedName("user_token")
    public String userToken;

    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;

    @Override
    protected String id() { return null;}
}
