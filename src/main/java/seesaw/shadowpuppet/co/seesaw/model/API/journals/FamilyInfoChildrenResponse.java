/*
 * Gson response holding a family's children as an APIObjectList of Child, plus their ids as a
 * separate string list.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class FamilyInfoChildrenResponse extends APIObject {

    @SerializedName(value = "children")
    public APIObjectList<Child> children;

    @SerializedName(value = "children_ids")
    public List<String> childrenIds;

    @Override
    protected String id() {
        // No identifier is supplied for this response; id() returns null.
        return null;
    }
}
