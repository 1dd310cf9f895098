/*
 * Pairs an object id with a version, serialized as "obj_id" and "version"; id() returns the same
 * id field.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class FeedObjectApprovalInfo extends APIObject {

    @SerializedName("obj_id")
    public String id;

    @SerializedName("version")
    public String version;


    public FeedObjectApprovalInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    @Override
    protected String id() {
        return id;
    }
}
