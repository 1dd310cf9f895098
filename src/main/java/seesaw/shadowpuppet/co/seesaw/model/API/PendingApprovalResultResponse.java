/*
 * Gson-mapped result holding an MCClass, a succeed flag that is false when its key is absent, and
 * a title and message string; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class PendingApprovalResultResponse extends APIObject {
    @SerializedName("class")
    public MCClass mcClass;

    @SerializedName("succeed")
    public boolean succeed;

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    @Override
    protected String id() {
        return null;
    }
}
