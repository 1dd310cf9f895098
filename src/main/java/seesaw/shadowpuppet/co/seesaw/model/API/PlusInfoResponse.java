/*
 * Gson envelope that reads one PlusInfo object from the "plus_info" key; id() returns null, so it
 * has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;

public class PlusInfoResponse extends APIObject {
    @SerializedName("plus_info")
    public PlusInfo plusInfo;

    @Override
    protected String id() {
        return null;
    }
}
