package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Permission flags for a prompt. Every flag defaults to false, so any flag not set denies that
 * action.
 */
public class PromptPermissions extends APIObject {

    @c_2("can_edit")
    public boolean canEdit;

    @c_2("can_copy_edit")
    public boolean canCopyEdit;

    @c_2("can_print")
    public boolean canPrint;

    @c_2("can_get_share_link")
    public boolean canGetShareLink;

    @c_2("can_submit_to_community_library")
    public boolean canSubmitToCommunityLibrary;

    @c_2("can_share_to_org_library")
    public boolean canShareToOrgLibrary;

    @Override
    public String id() {
        return null;
    }
}
