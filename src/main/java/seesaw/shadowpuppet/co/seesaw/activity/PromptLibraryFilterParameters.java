/*
 * Serializable holder for a chosen prompt-library filter's display name and key; the
 * SerializedName annotations fix the Gson JSON field names.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PromptLibraryFilterParameters implements Serializable {
    @SerializedName("selectedItemDisplayName")
    private String mSelectedItemDisplayName;
    @SerializedName("selectedItemKey")
    private String mSelectedItemKey;

    public PromptLibraryFilterParameters(String itemDisplayName, String itemKey) {
        this.mSelectedItemDisplayName = itemDisplayName;
        this.mSelectedItemKey = itemKey;
    }
}
