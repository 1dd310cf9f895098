/*
 * Gson envelope for the list of ParentApprovalRequest objects under "pending_parent_approvals";
 * the field is null when the key is absent, and the response reports no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

public class PendingParentApprovalsResponse extends APIObject {
    @SerializedName("pending_parent_approvals")
    public APIObjectList<ParentApprovalRequest> pendingApprovals;

    @Override
    protected String id() {
        return null;
    }
}
