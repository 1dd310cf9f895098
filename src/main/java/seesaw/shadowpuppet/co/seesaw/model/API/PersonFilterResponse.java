/*
 * Gson-mapped response pairing a list of PersonFilter entries from "students" with an item count,
 * which defaults to 0 if absent; it has no id of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.PersonFilter;

public class PersonFilterResponse extends APIObject {

    @SerializedName("students")
    public APIObjectList<PersonFilter> students;

    @SerializedName("item_count")
    public int itemCount;

    @Override
    protected String id() {
        return null;
    }
}
