/*
 * Gson model for a translated text, read from the "text" JSON key.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

public class Translation {
    @SerializedName("text")
    public String text;
}
