/*
 * Gson model grouping two lists of ThreadPreview objects: announcements under "announcement_list"
 * and family conversations under "family_conversations"; id() returns null, so it has no
 * identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class ConversationPreviews extends APIObject {
    @SerializedName("announcement_list") public APIObjectList<ThreadPreview> announcementList;

    @SerializedName("family_conversations") public APIObjectList<ThreadPreview> familyConversationPreviewList;

    @Override protected String id() {
        return null;
    }


}
