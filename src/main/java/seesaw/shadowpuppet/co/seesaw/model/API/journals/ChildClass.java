/*
 * Gson model of one class a child belongs to, with its id, name, grade level, icon and sort date.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.journals;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ChildClass extends APIObject {

    @SerializedName(value = "class_id")
    public String classId;

    @SerializedName(value = "name")
    public String className;

    @SerializedName(value = "grade_level")
    public String gradeLevel;

    @SerializedName(value = "icon_id")
    public String iconId;

    /**
     * The JSON sort_date key is read into lastActiveDate.
     */
    @SerializedName(value = "sort_date")
    public double lastActiveDate;

    @SerializedName(value = "icon_url")
    public String iconImageUrl;

    @Override
    protected String id() {
        // id() returns null here, even though classId is filled from JSON.
        return null;
    }
}
