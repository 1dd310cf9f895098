/*
 * A school organization parsed by Gson from org_id and name; id() exposes the org id.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Organization extends APIObject {

    @SerializedName("org_id")
    public String id;

    @SerializedName("name")
    public String name;

    public Organization() {

    }
    @Override
    protected String id() {
        return this.id;
    }

}
