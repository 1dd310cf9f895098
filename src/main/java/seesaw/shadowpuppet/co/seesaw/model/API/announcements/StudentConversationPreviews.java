/*
 * Student variant of the preview grouping: announcements arrive as a plain ArrayList of
 * ThreadPreview, while family conversations use APIObjectList; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;

public class StudentConversationPreviews extends APIObject {
    @SerializedName("announcement_list") public ArrayList<ThreadPreview> announcementList;
    @SerializedName("family_conversations") public APIObjectList<ThreadPreview> familyConversationPreviewList;


    @Override protected String id() {
        return null;
    }

}
