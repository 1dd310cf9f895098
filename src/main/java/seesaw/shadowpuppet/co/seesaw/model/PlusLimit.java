/*
 * Holds one usage limit from the server: an optional error object and a maximum count, which stays
 * 0 when the key is missing. It has no identity, so id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PlusLimit extends APIObject {
        @SerializedName("error_dict")                                public APIError errorInfo;
        @SerializedName("max_count")                                 public int maxCount;

    @Override
    protected String id() {
        return null;
    }
}
