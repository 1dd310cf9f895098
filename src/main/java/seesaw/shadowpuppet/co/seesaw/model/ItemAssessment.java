/*
 * Skill assessment on an item, parsed by Gson, whose colour string getColor turns into an Android
 * colour int and whose id() is always null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ItemAssessment extends APIObject {
    @SerializedName("skill_id")
    public String skillId;

    @SerializedName("score")
    public int score;

    @SerializedName("name")
    public String name;

    @SerializedName("color")
    private String color;

    /**
     * Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException on unknown
     * strings.
     */
    public int getColor() {
        return Color.parseColor(color);
    }

    @Override
    protected String id() {
        return null;
    }
}
