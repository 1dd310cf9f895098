/*
 * Gson model of the delete and approve flags for a comment; both default to false, and id()
 * returns null since the class has no id field.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class CommentPermissions extends APIObject {

    @SerializedName("can_delete_comment")
    public boolean canDelete;

    @SerializedName("can_approve_comment")
    public boolean canApproveComment;

    @Override
    protected String id() {
        return null;
    }
}
