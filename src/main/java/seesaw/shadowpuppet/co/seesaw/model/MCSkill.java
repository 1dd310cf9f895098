package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One score cell for a student and skill pair, as returned with SkillsResponse.
 */
public class MCSkill extends APIObject {

    @c_2("skill_id")
    public String skillId;

    @c_2("student_id")
    public String studentId;

    @c_2("score")
    public int score;

    @c_2("count")
    public int count;

    @c_2("display_text")
    public String diplayText;

    @c_2("background_color")
    public String backgroundColor;

    public MCSkill() {
    }

    @Override
    protected String id() {
        return null;
    }
}
