/*
 * A Gson-mapped section of archived classes: a section name and its list of class info.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ArchivedClassesSection extends APIObject {
    @SerializedName("section_name")
    public String name;

    @SerializedName("classes")
    public List<ClassInfo> classesInfo;

    /**
     * The section carries no id of its own, so this returns null.
     */
    @Override
    protected String id() {
        return null;
    }
}
