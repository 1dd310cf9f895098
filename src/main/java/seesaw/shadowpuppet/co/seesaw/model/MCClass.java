/*
 * Holds one classroom as sent by the server. Gson fills it through the SerializedName keys, and
 * the getters turn its raw strings and numbers into typed values: sign-in, video and folder modes,
 * the creation date, the blog status and a two-letter abbreviation. Static converters map each
 * mode between enum and server string in both directions. The students list and the separate
 * numStudents count are kept in step. Add, remove and update change the count, and the list when
 * it is loaded, then ask the Session to synchronize and post a settings-changed event on the app
 * event bus. studentsListNotLoaded compares the list and the count to decide whether the list
 * still has to be fetched, and mergeClass refreshes settings from a newer copy.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class MCClass extends APIObject {
    public enum VideoSettings { LOW, MEDIUM, HIGH };
    public enum SignInMode { CLASS_CODE, SINGLE_STUDENT, GOOGLE_OR_EMAIL }
    public enum FolderSelectionMode { NEVER, TEACHER, TEACHERSTUDENT }

    /**
     * Enum representing different types of blog connected states
     */
    public enum ClassBlogStatus { ENABLED, DISABLED, MISSING }

    /**
     * Sorts classes alphabetically by name, ignoring case. Both names must be non-null, since
     * compareToIgnoreCase is called on the first and receives the second.
     */
    public static class ClassComparator implements Comparator<MCClass> {
        @Override
        public int compare(MCClass class1, MCClass class2) {
            return class1.name.compareToIgnoreCase(class2.name);
        }
    }

    @SerializedName("class_id")
    public String classId;

    @SerializedName("name")
    public String name;

    @SerializedName("org_id")
    public String orgId;

    @SerializedName("class_code")
    public String classCode;

    @SerializedName("qr_code_url")
    public String qrCodeUrl;

    @SerializedName("grade_level")
    public String gradeLevel;

    /**
     * Creation time in seconds since the epoch, possibly fractional. It is boxed, so it stays null
     * when the server omits it, and getCreatedDate then fails on unboxing.
     */
    @SerializedName("create_date")
    public Double createDate;

    // Auth
    @SerializedName("student_sign_in_mode_v2")
    public String signInMode;

    // Video
    @SerializedName("video_settings")
    public String videoSettings;

    // Approvals
    @SerializedName("auto_approval")
    public boolean enableAutoApproval;

    /**
     * Permissions to allow you to create blog posts
     */
    @SerializedName("can_student_blog")
    public boolean canStudentBlog;

    @SerializedName("has_published_prompt")
    public boolean hasPublishedPrompt;

    @SerializedName("blog_enabled")
    public boolean blogEnabled;

    @SerializedName("blog_id")
    public String blogId;

    @SerializedName("icon_id")
    public String iconId;

    @SerializedName("icon_url")
    public String iconUrl;

    @SerializedName("pending_parent_signup_count")
    public int pendingParentsSignupCount;

    @SerializedName("connected_blog_count")
    public int connectedBlogCount;

    // Students
    @SerializedName("students")
    public APIObjectList<Person> students;

    @SerializedName("teachers")
    public APIObjectList<Person> teachers;

    // Permissions
    @SerializedName("student_editing_enabled")
    public boolean studentEditingEnabled;

    @SerializedName("student_likes_enabled")
    public boolean studentLikesEnabled;

    @SerializedName("student_comments_enabled")
    public boolean studentCommentsEnabled;

    @SerializedName("student_comments_require_approval")
    public boolean studentCommentsRequireApproval;

    @SerializedName("can_merge_students")
    public boolean canMergeStudents;

    @SerializedName("plus_features_access")
    public PlusFeatureAccess plusFeatureAccess;

    // Family
    @SerializedName("parent_access")
    public boolean enableParentAccess;

    @SerializedName("likes_enabled")
    public boolean parentLikesEnabled;

    @SerializedName("parent_item_sharing_enabled")
    public boolean parentSharingEnabled;

    @SerializedName("approved_items_visible_to_class")
    public boolean approvedItemsVisibleToClass;

    @SerializedName("comments_enabled")
    public boolean parentCommentsEnabled;

    @SerializedName("comments_require_approval")
    public boolean parentCommentsRequireApproval;

    @SerializedName("save_to_camera_roll_enabled")
    public boolean saveToGalleryEnabled;

    /**
     * Raw server string read by getFolderSelectionMode, which calls equals on it, so it must be
     * set before that getter is used.
     */
    @SerializedName("folder_selection_mode")
    public String folderSelectionMode;

    // Semantic skills
    @SerializedName("skills_color_scheme_colors")
    public List<String> scoreColors;

    @SerializedName("skills_rating_scale")
    public int skillsRatingScale;

    // other

    /**
     * The number of families that have access to a given class
     */
    @SerializedName("num_with_access")
    public int numFamilesConnected;

    /**
     * Total reported by the server, which can be larger than the loaded students list. It counts
     * the sample student when hasSampleStudent is true, which is why the count getters subtract
     * one in that case.
     */
    @SerializedName("num_students")
    private int numStudents;

    @SerializedName("sample_student_enabled")
    public boolean hasSampleStudent;

    /**
     * The theme of the class.
     */
    @SerializedName("theme")
    private AppTheme appTheme;

    // Constructors

    public MCClass() {
        // Gson uses this no-argument constructor and then overwrites only the keys present in the
        // JSON. A class without a "students" key therefore keeps an empty list rather than null,
        // which getStudents and studentsListNotLoaded rely on.
        students = new APIObjectList<>();
    }

    // Getters

    @Override
    public String id() {
        return classId;
    }

    /**
     * createDate must be set. It is in seconds, like Item's create date.
     */
    public Date getCreatedDate() {
        // Converts seconds to milliseconds before building the Date. For example 1.5 seconds
        // becomes 1500.0 ms; longValue then truncates any fraction of a millisecond.
        Double timeInMillis = createDate * 1000.0;
        return new Date(timeInMillis.longValue());
    }

    public SignInMode getSignInMode() {
        // Delegates to the static parser, so a null or unrecognized stored value reads as
        // CLASS_CODE.
        return getSignInMode(signInMode);
    }

    public VideoSettings getVideoSettings() {
        // The static video parser calls equals on the string without a null check, so
        // videoSettings must be set.
        return getVideoSettings(videoSettings);
    }

    public FolderSelectionMode getFolderSelectionMode() {
        return getFolderSelectionMode(folderSelectionMode);
    }

    public List<Person> getStudents() {
        // Returns the list held inside students itself, so edits made through it do not update
        // numStudents.
        return students.objects;
    }

    /**
     * Get the number of students in this classroom.
     */
    public int getNumStudents(boolean includeSampleStudent) {
        // For example, a count of 5 that includes the sample student returns 4 when
        // includeSampleStudent is false, and 5 when it is true.
        if (hasSampleStudent && !includeSampleStudent) {
            return numStudents - 1;
        }
        return numStudents;
    }

    /**
     * Get the number of students in this classroom, excluding the sample student
     */
    public int getRealStudentsCount() {
        // Same result as getNumStudents(false).
        if (hasSampleStudent) {
            return numStudents - 1;
        }
        return numStudents;
    }

    public PredefinedIcon getClassIcon() {
        return new PredefinedIcon(iconId, iconUrl);
    }

    /**
     * Checks the status of the current class blog
     * @return {@link ClassBlogStatus} of this class
     */
    public ClassBlogStatus getClassBlogStatus() {
        // A null blogId takes precedence over blogEnabled: with no blog the status is MISSING even
        // if the flag is true.
        if (blogId == null) {
            return ClassBlogStatus.MISSING;
        }
        return this.blogEnabled ? ClassBlogStatus.ENABLED : ClassBlogStatus.DISABLED;
    }

    public AppTheme getAppTheme() {
        // Lazily creates a default theme when the server sent none, or when mergeClass copied a
        // null. It is stored, so later calls return the same instance.
        if (this.appTheme == null) {
            appTheme = new AppTheme();
        }
        return this.appTheme;
    }

    public String getClassAbbreviation() {
        // Name must contain at least one non-whitespace character; otherwise words[0] is empty and
        // charAt(0) throws. Examples: "math class" gives "mC" because only the second letter is
        // uppercased, "Art" gives "Ar", and "A" gives "A".
        String trimmedName = name.trim();
        String patternForWhitespace = "\\s+";
        String[] words = trimmedName.split(patternForWhitespace);

        StringBuilder abbreviatedName = new StringBuilder();

        // Add the first character of the class name
        abbreviatedName.append(words[0].charAt(0));

        if (words.length > 1) {
            // If the second word exists, add the first character of the word as its first
            // letter capitalized
            abbreviatedName.append(Character.toUpperCase(words[1].charAt(0)));
        } else if (words.length == 1 && words[0].length() > 1) {
            // The class is one word long, not two. Add its second letter as is
            abbreviatedName.append(words[0].charAt(1));
        }

        return abbreviatedName.toString();
    }

    // Setters

    public void setAppTheme(AppTheme appTheme) {
        this.appTheme = appTheme;
    }

    public void setClassIcon(PredefinedIcon icon) {
        // The id is copied first, and the icon then derives the URL for this class.
        this.iconId = icon.iconId;
        this.iconUrl = icon.getIconUrlForClass(this);
    }

    // Add/Remove students

    /**
     * Update the list of student in this classroom
     * @param students The list of students present in this class.
     */
    public void updateStudents(APIObjectList<Person> students) {
        // The count is set to the new list's size, so in a teacher session the list reads as
        // loaded afterwards. In a student or classroom session, an empty list still reads as not
        // loaded.
        this.students = students;
        this.numStudents = this.students.size();

        Session.getInstance().synchronize();
        postStudentsAddedOrRemovedEvent();
    }

    public void addStudent(Person student) {
        // When the list still has to be fetched, only the count changes, so the list stays flagged
        // for loading. For example, a teacher with 3 of 5 students loaded moves to 3 of 6 and is
        // still flagged; with 5 of 5 loaded, the list and the count both move to 6.
        if (!studentsListNotLoaded()) {
            students.addObject(student);
        }

        numStudents++;

        Session.getInstance().synchronize();
        postStudentsAddedOrRemovedEvent();
    }

    public void removeStudent(Person student) {
        if (!studentsListNotLoaded()) {
            students.removeObject(student);
        }

        numStudents--;
        // Clearing the flag stops the count getters from subtracting one. For example, a count of
        // 4 with the sample student gives 3 real students; after removing the sample student, the
        // count is 3 and the real count is still 3.
        if (student.isSampleStudent) {
            hasSampleStudent = false;
        }

        Session.getInstance().synchronize();
        postStudentsAddedOrRemovedEvent();
    }

    // Private helpers

    /**
     * Must not be called from a family (parent) session.
     * @return Whether the students list still has to be loaded
     */
    public boolean studentsListNotLoaded() {
        // A parent session raises an AssertionError here, so every add, remove or load path must
        // avoid calling this from a family account.
        Session session = Session.getInstance();
        if (session.isParentSession()) {
            throw new AssertionError("For now, a family account " +
                "should never be loading a class students list.");
        }

        // Student and classroom sessions load the list in one go, so an empty list is the only
        // sign that it is missing.
        final boolean isStudentSessionAndListIsntLoaded = (session.isStudentSession() ||
                session.isClassroomSession()) && students.isEmpty();

        // Teacher sessions compare against the server count. For example, 20 loaded of numStudents
        // 25 means more students remain to load; a session of none of the checked kinds gets
        // false.
        final boolean isTeacherSessionAndCanContinueLoadingStudents = session.isTeacherSession()
                && (numStudents != students.size());

        return isStudentSessionAndListIsntLoaded || isTeacherSessionAndCanContinueLoadingStudents;
    }

    private void postStudentsAddedOrRemovedEvent() {
        ClassSettingsActivity.ClassSettingsDidChangeEvent event =
                new ClassSettingsActivity.ClassSettingsDidChangeEvent();
        event.studentAddedOrRemoved = true;
        // Listeners receive a ClassSettingsDidChangeEvent with studentAddedOrRemoved set, after
        // the Session synchronize call made by each caller.
        AppConfig.getInstance().getEventBus().post(event);
    }

    // Utility
    public static SignInMode getSignInMode(String signInStringValue) {
        // default value if not set is class code
        if (signInStringValue == null) {
            return SignInMode.CLASS_CODE;
        }

        if (signInStringValue.equals("class_code_single_student")) {
            return SignInMode.SINGLE_STUDENT;
        } else if (signInStringValue.equals("class_code")) {
            return SignInMode.CLASS_CODE;
        } else if (signInStringValue.equals("google")) {
            return SignInMode.GOOGLE_OR_EMAIL;
        } else {
            // Any unrecognized server value also falls back to class-code sign-in.
            return SignInMode.CLASS_CODE;
        }
    }

    /**
     * Inverse of getSignInMode: each enum value maps back to the same string its parser accepts,
     * so a value round-trips unchanged.
     */
    public static String getSignInModeServerString(SignInMode mode) {
        if (mode == SignInMode.SINGLE_STUDENT) {
            return "class_code_single_student";
        } else if (mode == SignInMode.CLASS_CODE) {
            return "class_code";
        } else if (mode == SignInMode.GOOGLE_OR_EMAIL) {
            return "google";
        } else {
            return "class_code";
        }
    }

    /**
     * The server names sit one level above the enum names: "medium" is LOW, "hq" is MEDIUM and
     * "hd" is HIGH. Any other string is LOW, and a null argument throws, since equals is called on
     * it.
     */
    public static VideoSettings getVideoSettings(String videoSettingsStringValue) {
        if(videoSettingsStringValue.equals("medium")) {
            return VideoSettings.LOW;
        } else if (videoSettingsStringValue.equals("hq")) {
            return VideoSettings.MEDIUM;
        } else if (videoSettingsStringValue.equals("hd")) {
            return VideoSettings.HIGH;
        } else {
            return VideoSettings.LOW;
        }
    }

    /**
     * Inverse of getVideoSettings; for example, MEDIUM is sent as "hq".
     */
    public static String getVideoSettingsServerString(VideoSettings settings) {
        if (settings == VideoSettings.LOW) {
            return "medium";
        } else if (settings == VideoSettings.MEDIUM) {
            return "hq";
        } else if (settings == VideoSettings.HIGH) {
            return "hd";
        } else {
            return "medium";
        }
    }

    /**
     * Any string other than the three known values is read as NEVER, and a null argument throws.
     */
    public static FolderSelectionMode getFolderSelectionMode(String folderSelectionModeString) {
        if (folderSelectionModeString.equals("never")) {
            return FolderSelectionMode.NEVER;
        } else if (folderSelectionModeString.equals("teacher")) {
            return FolderSelectionMode.TEACHER;
        } else if (folderSelectionModeString.equals("teacher_student")) {
            return FolderSelectionMode.TEACHERSTUDENT;
        } else {
            return FolderSelectionMode.NEVER;
        }
    }

    public static String getFolderSelectionModeString(FolderSelectionMode folderSelectionMode) {
        if (folderSelectionMode == FolderSelectionMode.NEVER) {
            return "never";
        } else if (folderSelectionMode == FolderSelectionMode.TEACHER) {
            return "teacher";
        } else if (folderSelectionMode == FolderSelectionMode.TEACHERSTUDENT) {
            return "teacher_student";
        } else {
            return "never";
        }
    }

    /**
     * Copies settings from a fresher server copy. classId and the students list are kept.
     * plusFeatureAccess, canMergeStudents, hasPublishedPrompt and the pending or
     * connected counts are not copied. numStudents is overwritten, so in a teacher session a list
     * that no longer matches the count reads as not loaded.
     */
    public void mergeClass(MCClass newClass) {
        this.name = newClass.name;
        this.gradeLevel = newClass.gradeLevel;
        this.qrCodeUrl = newClass.qrCodeUrl;
        this.classCode = newClass.classCode;
        this.signInMode = newClass.signInMode;
        this.videoSettings = newClass.videoSettings;
        this.enableAutoApproval = newClass.enableAutoApproval;
        this.studentCommentsEnabled = newClass.studentCommentsEnabled;
        this.studentLikesEnabled = newClass.studentLikesEnabled;
        this.studentCommentsRequireApproval = newClass.studentCommentsRequireApproval;
        this.enableParentAccess = newClass.enableParentAccess;
        this.parentCommentsEnabled = newClass.parentCommentsEnabled;
        this.parentLikesEnabled = newClass.parentLikesEnabled;
        this.parentCommentsRequireApproval = newClass.parentCommentsRequireApproval;
        this.parentSharingEnabled = newClass.parentSharingEnabled;
        this.approvedItemsVisibleToClass = newClass.approvedItemsVisibleToClass;
        this.studentEditingEnabled = newClass.studentEditingEnabled;
        this.saveToGalleryEnabled = newClass.saveToGalleryEnabled;
        this.folderSelectionMode = newClass.folderSelectionMode;
        this.numFamilesConnected = newClass.numFamilesConnected;
        this.numStudents = newClass.numStudents;
        this.hasSampleStudent = newClass.hasSampleStudent;
        this.skillsRatingScale = newClass.skillsRatingScale;
        this.scoreColors = newClass.scoreColors;
        this.blogEnabled = newClass.blogEnabled;
        this.blogId = newClass.blogId;
        this.canStudentBlog = newClass.canStudentBlog;
        this.orgId = newClass.orgId;
        // The teachers list is shared by reference with newClass, not rebuilt.
        this.teachers = newClass.teachers;
        // This may copy a null theme, in which case getAppTheme later creates a fresh default.
        this.appTheme = newClass.appTheme;
        this.iconId = newClass.iconId;
        this.iconUrl = newClass.iconUrl;
    }
}
