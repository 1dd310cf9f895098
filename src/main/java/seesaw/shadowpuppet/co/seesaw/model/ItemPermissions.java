/*
 * Per-item permission flags parsed by Gson from the server, covering sharing, blogging, deleting,
 * commenting, duplicating, editing, liking, skill tagging and private-note controls. A flag the
 * server omits stays false. Item.getPermissions substitutes a fresh instance with every flag false
 * when the whole object is missing. id() is always null, so these flags carry no identity of their
 * own.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ItemPermissions extends APIObject {

    @SerializedName("can_share")
    public boolean canShare;

    @SerializedName("can_blog")
    public boolean canBlog;

    @SerializedName("can_delete")
    public boolean canDelete;

    @SerializedName("can_comment")
    public boolean canComment;

    @SerializedName("can_duplicate")
    public boolean canDuplicate;

    @SerializedName("can_edit_item")
    public boolean canEditItem;

    @SerializedName("can_edit_date")
    public boolean canEditDate;

    @SerializedName("can_edit_folder")
    public boolean canEditFolder;

    @SerializedName("can_edit_people")
    public boolean canEditPeople;

    @SerializedName("can_like")
    public boolean canLike;

    @SerializedName("can_tag_skill")
    public boolean canTagSkill;

    @SerializedName("is_private_note_button_visible")
    public boolean isPrivateNoteButtonVisible;

    @SerializedName("is_private_note_toggle_visible")
    public boolean isPrivateNoteToggleVisible;

    @Override
    public String id() {
        return null;
    }
}
