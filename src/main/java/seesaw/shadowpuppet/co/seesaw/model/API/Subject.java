/*
 * Gson model of a subject read from the "keyword" and "display_name" JSON keys.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Subject extends APIObject {

    @SerializedName("keyword") public String keyword;
    @SerializedName("display_name") public String displayName;



    /**
     * The keyword serves as this subject's identifier.
     */
    @Override protected String id() { return keyword; }

}
