package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ItemAssessment extends APIObject {
    @c_2("skill_id")
    public String skillId;

    @c_2("score")
    public int score;

    @c_2("name")
    public String name;

    @c_2("color")
    private String color;

    /**
     * color must be a string Color.parseColor accepts, such as "#RRGGBB". Null or malformed values
     * throw.
     */
    public int getColor() {
        return Color.parseColor(color);
    }

    @Override
    protected String id() {
        return null;
    }
}
