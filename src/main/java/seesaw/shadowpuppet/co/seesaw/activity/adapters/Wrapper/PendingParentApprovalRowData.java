package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;

/**
 * Custom class to represent the data in a list view row.
 */
public class PendingParentApprovalRowData {

    public enum Status {
        PENDING, APPROVED, DECLINED
    }
    public ParentApprovalRequest request;
    public Status status;

    /**
     * Every new row starts as PENDING, whatever the request itself holds.
     */
    public PendingParentApprovalRowData(ParentApprovalRequest r) {
        request = r;
        status = Status.PENDING;
    }
}
