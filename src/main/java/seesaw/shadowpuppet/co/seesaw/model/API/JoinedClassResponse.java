/*
 * Gson envelope for one MCClass read from the "class" key, held in classObject because class is a
 * reserved word in Java.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class JoinedClassResponse extends APIObject {
    @SerializedName("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
