/*
 * Gson-mapped list of archived-class sections, read from the "archived_classes" key. id() returns
 * null because the response is not an identifiable object.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.ArchivedClassesSection;

public class ArchivedClassesResponse extends APIObject {
    @SerializedName("archived_classes")
    public List<ArchivedClassesSection> classesSection;

    @Override
    protected String id() { return null; }
}
