/*
 * Gson-mapped translation payload holding the translated text read from the text key.
 */
package seesaw.shadowpuppet.co.seesaw.translation.model.api;

import com.google.gson.annotations.SerializedName;

public class Translation {
    @SerializedName("text")
    public String text;
}
