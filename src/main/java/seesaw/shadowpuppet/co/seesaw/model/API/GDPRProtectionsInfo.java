/*
 * Gson wrapper that nests one GDPRDataProtections object under the "data_protections" key; id()
 * returns null, so it has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class GDPRProtectionsInfo extends APIObject {
    @SerializedName("data_protections")
    public GDPRDataProtections dataProtections;

    @Override
    public String id() {
        return null;
    }
}
