/*
 * Gson response wrapper whose "class" JSON key maps to an MCClass; id() returns null, so it
 * carries no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class CreateClassResponse extends APIObject {
    @SerializedName("class")
    public MCClass classObject;

    @Override
    protected String id() {
        return null;
    }
}
