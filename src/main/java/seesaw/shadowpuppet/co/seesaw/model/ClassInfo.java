/*
 * Gson model of a class that reads its name from title and its description from subtitle, and uses
 * class_id as the identity returned by id().
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ClassInfo extends APIObject {
    @SerializedName("title")
    public String name;

    @SerializedName("class_id")
    public String classId;
    
    @SerializedName("subtitle")
    public String description;

    @Override
    protected String id() {
        return classId;
    }
}
