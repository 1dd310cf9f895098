/*
 * One student's score on one skill, with its count, display text and color, parsed by Gson. id()
 * returns null, so MCSkillManager looks scores up by studentId and skillId instead.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class MCSkill extends APIObject {

    @SerializedName("skill_id")
    public String skillId;

    @SerializedName("student_id")
    public String studentId;

    @SerializedName("score")
    public int score;

    @SerializedName("count")
    public int count;

    @SerializedName("display_text")
    public String diplayText;

    @SerializedName("background_color")
    public String backgroundColor;

    public MCSkill() {
    }

    @Override
    protected String id() {
        return null;
    }
}
