/*
 * Gson maps a child's JSON record, adding a sort date and the ids of attended classes to Person's
 * fields.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.Person;

public class Child extends Person {

    @SerializedName(value = "sort_date")
    public double sortDate;

    @SerializedName(value = "attends_ids")
    public List<String> attendingClassIds;
}
