/*
 * Gson-mapped result of a login call, holding the signed-in person, a user token, feature flags
 * and data-protection settings. id() returns null, so the response has no identifier of its own.
 * The two helpers read the person's attend and teach class lists to tell whether the user is in
 * any class as a student or as a teacher.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class AccountLoginResponse extends APIObject {
    @SerializedName("person")
    public Person person;

    @SerializedName("user_token")
    public String userToken;

    @SerializedName("feature_flags")
    public HashMap<String, Object> featureFlags;
    @SerializedName("data_protections")
    public GDPRDataProtections gdprDataProtections;

    @Override
    protected String id() { return null;}

    /**
     * Returns true only when the list exists and holds at least one class, so a list missing from
     * the JSON counts the same as an empty one.
     */
    public boolean userAttendsClass(){
        APIObjectList<MCClass> attendClassList = person.attendClassList;
        return (attendClassList != null) && !attendClassList.isEmpty();
    }

    public boolean userTeachesClass(){
        APIObjectList<MCClass> teachClassList = person.teachClassList;
        return (teachClassList != null) && !teachClassList.isEmpty();
    }
}
