package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Per-item permission flags from the API. Item.getPermissions substitutes a new instance when the
 * block is absent, so absence reads as every flag false. id() is null, so instances carry no
 * identity.
 */
public class ItemPermissions extends APIObject {

    @c_2("can_share")
    public boolean canShare;

    @c_2("can_blog")
    public boolean canBlog;

    @c_2("can_delete")
    public boolean canDelete;

    @c_2("can_comment")
    public boolean canComment;

    @c_2("can_duplicate")
    public boolean canDuplicate;

    @c_2("can_edit_item")
    public boolean canEditItem;

    @c_2("can_edit_date")
    public boolean canEditDate;

    @c_2("can_edit_folder")
    public boolean canEditFolder;

    @c_2("can_edit_people")
    public boolean canEditPeople;

    @c_2("can_like")
    public boolean canLike;

    @c_2("can_tag_skill")
    public boolean canTagSkill;

    @c_2("is_private_note_button_visible")
    public boolean isPrivateNoteButtonVisible;

    @c_2("is_private_note_toggle_visible")
    public boolean isPrivateNoteToggleVisible;

    @Override
    public String id() {
        return null;
    }
}
