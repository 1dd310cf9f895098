package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Organization;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * <p> Relating to the messaging API
 *
 * This class represents a preview of a conversation:
 * {    <br>
 * "obj_type": "conversation",   <br>
 * "audience": "admin_students",   <br>
 * "conversation_id": "conversation-id",   <br>
 * "conversation_subtitle": "Subtitle",   <br>
 * "conversation_title": "Test Announcement",   <br>
 * "conversation_image_url": "https://cdn.example/..."   <br>
 * "members": [],  <br>
 * "class": { <br>
 * "class_id": "aabbcc",   <br>
 * "titles": {"en": "Science Class"}   <br>
 * },    <br>
 * "org": {     <br>
 * "org_id": "org-id",    <br>
 * "title": {"en": "Sample School"}   <br>
 * }    <br>
 * }    <br>
 *  </p>
 */
public class ThreadPreview extends TranslatableApiObject {

    // List of audiences which represent announcements from school admins.
    private static Collection<String> ADMIN_ANNOUNCEMENT_AUDIENCES = new ArrayList<>(3);

    static {
        // Audiences counted as school admin announcements. A null or any other audience matches
        // none of them.
        ADMIN_ANNOUNCEMENT_AUDIENCES.add("admin_students");
        ADMIN_ANNOUNCEMENT_AUDIENCES.add("admin_families");
        ADMIN_ANNOUNCEMENT_AUDIENCES.add("admin_teachers");
    }

    @SerializedName("audience")
    public String audience;

    @SerializedName("conversation_id")
    public String conversationId;

    @SerializedName("conversation_subtitle")
    public String subtitle;

    @SerializedName("conversation_title")
    public String title;

    @SerializedName("conversation_image_url")
    public String conversationImageUrl;

    @SerializedName("parent_replies_enabled")
    public boolean isParentReplyEnabled;

    @SerializedName("class")
    public MCClass classInfo;

    @SerializedName("org")
    public Organization orgInfo;

    @SerializedName("members")
    public APIObjectList<ConversationMember> membersList;

    @SerializedName("info")
    public Info info;

    @SerializedName("obj_type")
    public String previewType;



    @SerializedName("last_seen")
    public Double dateLastSeen;

    /**
     * Transient, so translations are left out of serialization and start null.
     */
    public transient Translation itemTranslation = null;
    public transient Map<String, Translation> commentIdToTranslationMap = null;

    public boolean isSchoolAnnouncementsConversation() {
        return ADMIN_ANNOUNCEMENT_AUDIENCES.contains(audience);
    }


    /**
     * dateLastSeen is in seconds and must be non-null. For example, 1600000000.5 becomes
     * 1600000000500 ms, and fractions below a millisecond are dropped.
     */
    public Date getDateLastSeen() {
        Double timestampInMillis = dateLastSeen * 1000;
        return new Date(timestampInMillis.longValue());
    }

    /**
     * Get the other person involved in the thread preview
     */
    public ConversationMember getOtherParticipant() {

        Person currentPerson = Session.getInstance().getPerson();

        // Returns the first member whose person id differs from the session person, so only one is
        // returned when there are several others. Returns null if all members match or the list is
        // empty. membersList, each personId and the session person must be non-null.
        for (int i = 0; i < membersList.size(); i++) {
            ConversationMember currentMember = membersList.get(i);
            if(!currentMember.personId.equals(currentPerson.id())) {
                return currentMember;
            }
        }
        return null;
    }

    /**
     * Grab the current user
     */
    public ConversationMember getSelf() {

        Person currentPerson = Session.getInstance().getPerson();
        // Returns the first member matching the session person's id, or null if there is none.
        for (int i = 0; i < membersList.size(); i++) {
            ConversationMember currentMember = membersList.get(i);
            if(currentMember.personId.equals(currentPerson.id())) {
                return currentMember;
            }
        }
        return null;
    }

    /**
     * Public unlike the other id overrides, so the conversation id serves as the preview's
     * identifier.
     */
    @Override public String id() {
        return conversationId;
    }


}
