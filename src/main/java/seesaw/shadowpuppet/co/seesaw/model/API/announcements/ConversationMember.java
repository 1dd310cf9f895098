package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Relating to the messaging API
 *
 * This class represents a member of a conversation:
 * {
 *   "person_id": "aabbcc",
 *   "profile_photo_url": "http://cdn.example/photos/listview2_aabbcc.jpg",
 *   "first_name": "Alex",
 *   "last_name": "Sample",
 *   "is_student_override": false,
 *   "is_teacher_override": false,
 * }<br>
 * <br>
 * <ul>
 * <li>create_date: timestamp when the conversation was started.</li>
 * <li>first_name: First name of the member</li>
 * <li>is_student_override: If true another person is pretending to be a student</li>
 * <li>is_teacher_override: If true another person is pretending to be a teacher</li>
 * <li>last_name: Last name of the member</li>
 * <li>person_id: Person id of the member</li>
 * <li>profile_photo_url: Profile photo url of the user.</li>
 * <li>display_name: Name used for display for this user.</li>
 * </ul>
 */
public class ConversationMember extends APIObject{

    /**
     * Primitive flags read as false when the key is missing.
     */
    @SerializedName("is_student_override")
    public boolean isStudentOverride;

    @SerializedName("is_teacher_override")
    public boolean isTeacherOverride;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("person_id")
    public String personId;

    /**
     * Both profile_photo and profile_photo_url are read, and either may be null on its own.
     */
    @SerializedName("profile_photo")
    public String profilePhoto;

    @SerializedName("profile_photo_url")
    public String profilePhotoUrl;

    @SerializedName("display_name")
    public String displayName;

    /**
     * Boxed Double, so an absent create_date stays null rather than 0.
     */
    @SerializedName("create_date")
    public Double createDate;


    /**
     * Members carry person ids, but id still returns null.
     */
    @Override protected String id() {
        return null;  // No ID is available.
    }
}
