/*
 * Gson model of per-prompt permission flags, each read from its snake_case JSON key, covering
 * editing, copy-editing, printing, share links and library sharing. A key missing from the JSON
 * leaves its flag false, and id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptPermissions extends APIObject {

    @SerializedName("can_edit")
    public boolean canEdit;

    @SerializedName("can_copy_edit")
    public boolean canCopyEdit;

    @SerializedName("can_print")
    public boolean canPrint;

    @SerializedName("can_get_share_link")
    public boolean canGetShareLink;

    @SerializedName("can_submit_to_community_library")
    public boolean canSubmitToCommunityLibrary;

    @SerializedName("can_share_to_org_library")
    public boolean canShareToOrgLibrary;

    @Override
    public String id() {
        return null;
    }
}
