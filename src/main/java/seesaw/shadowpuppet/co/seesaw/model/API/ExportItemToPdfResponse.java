/*
 * Gson-mapped link to an item exported as PDF. id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ExportItemToPdfResponse extends APIObject {
    @SerializedName("url")
    public String url;

    @Override
    protected String id() { return null;}
}
