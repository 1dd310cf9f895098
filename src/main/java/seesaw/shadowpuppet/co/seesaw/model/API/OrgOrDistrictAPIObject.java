/*
 * Gson-mapped org or district entry whose object_id also serves as its id().
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class OrgOrDistrictAPIObject extends APIObject {

    @SerializedName("object_id")
    public String id;

    @SerializedName("display_name")
    public String displayName;

    @Override
    public String id() {
        return id;
    }

    /**
     * Tells the two kinds apart by prefix: an id starting with "district" is a district; a null id
     * throws.
     */
    public boolean isDistrict() {
        return id.startsWith("district");
    }
}
