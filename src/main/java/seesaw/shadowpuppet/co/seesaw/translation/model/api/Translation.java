package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import c.e.d.y.SerializedName;

/**
 * Holds the translated string taken from the "text" field.
 */
public class Translation {
    @SerializedName("text")
    public String text;
}
