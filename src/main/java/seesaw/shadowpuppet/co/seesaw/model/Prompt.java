package seesaw.shadowpuppet.co.seesaw.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

/**
 * Model Object for a Prompt. This class holds the data for a particular prompt.
 */
public class Prompt extends APIObject {

    /**
     * Fields marked this way are filled from the API response under the given key; the private
     * ones are reached only through the getters below.
     */
    @SerializedName("assignee_ids")
    private APIObjectList<String> assigneeIds;
    @SerializedName("is_shared")
    public boolean isShared;
    @SerializedName("assigned_to_entire_class")
    public boolean assignedToEntireClass;
    @SerializedName("audio_instructions_duration")
    private double audioInstructionsDuration;
    @SerializedName("audio_instructions_url")
    private String audioInstructionsUrl;
    @SerializedName("class_id")
    public String classId;
    @SerializedName("create_date")
    public Double createDate;
    @SerializedName("draft_response_item_ids")
    private List<String> draftResponseItemIds;
    @SerializedName("has_respondents")
    public boolean hasRespondents;
    @SerializedName("community_submission_status")
    public String communitySubmissionStatus;
    @SerializedName("publish_date")
    public Double publishDate;
    @SerializedName("public_display_name")
    public String publicDisplayName;
    @SerializedName("public_profile_page_path")
    public String publicProfilePagePath;
    @SerializedName("public_profile_photo_url")
    public String publicProfilePhotoUrl;
    @SerializedName("grade_levels")
    public List<String> gradeLevels;
    /**
     * Starts empty so a newly built Prompt can be iterated by getSkillIds, hasSkills and the
     * subject helpers.
     */
    @SerializedName("skills")
    public APIObjectList<SkillsResponse.Skill> skills = new APIObjectList<>();
    @SerializedName("subjects")
    public APIObjectList<Subject> subjects = new APIObjectList<>();
    @SerializedName("duplicate_prompts_approximate_count")
    public int duplicatePromptsApproximateCount;
    @SerializedName("can_show_contribute_banner")
    public boolean canShowContributeBanner;
    @SerializedName("orgs_shared_with")
    public List<String> orgsSharedWith = new ArrayList<>();
    @SerializedName("districts_shared_with")
    public List<String> districtsSharedWith = new ArrayList<>();
    @SerializedName("example_item")
    public Item exampleItem;
    @SerializedName("template_item")
    public Item templateItem;
    @SerializedName("name")
    public String name;
    @SerializedName("org_id")
    public String orgId;
    @SerializedName("prompt_id")
    public String promptId;
    @SerializedName("text")
    public String text;
    @SerializedName("received_from_person")
    public Person receivedFromPerson;
    @SerializedName("received_from_person_id")
    public String receivedFromPersonId;
    @SerializedName("unapproved_response_count")
    public int unapprovedResponseCount;
    @SerializedName("draft_response_count")
    public int draftResponseCount;
    @SerializedName("approved_response_count")
    public int approvedResponseCount;
    @SerializedName("teacher_notes")
    public String teacherNotes;
    @SerializedName("tags")
    public APIObjectList<Tag> tags;
    @SerializedName("author")
    public Person author;
    @SerializedName("respondent_ids")
    private APIObjectList<String> respondentsIds;
    @SerializedName("assignees")
    private APIObjectList<Person> assigneesApiRepresentation;
    @SerializedName("respondents")
    private APIObjectList<Person> respondentsApiRepresentation;
    @SerializedName("assignees_without_response_count")
    public int assigneesWithoutResponseCount;
    /**
     * Lazily built caches for getRespondents and getAssignees. They are null until first use, and
     * they are excluded from Java serialization.
     */
    private transient List<Person> mRespondents;
    private transient List<Person> mAssignees;
    @SerializedName("state")
    public String stateApiString;
    @SerializedName("collections")
    public APIObjectList<PromptCollection> collections = new APIObjectList<>();
    @SerializedName("library_audiences")
    private APIObjectList<String> rawStringsLibraryAudiences;
    @SerializedName("permissions")
    public PromptPermissions permissions;
    @SerializedName("can_share")
    public boolean canShare;

    /**
     * Caches for getAudioURLObject and getLibraryAudiences. They are built on first use and are
     * not serialized.
     */
    private transient AudioURLObject mAudioURLObject;
    private transient PromptLibraryAudiences mLibraryAudience;

    /**
     * A prompt is identified by promptId.
     */
    @Override
    public String id() {
        return promptId;
    }

    // region Audio

    public Item getPreviewItem() {
        // Precedence is server preview, then example, then template. Null when none of the three
        // is set.
        if(serverPreviewItem != null) {
            return serverPreviewItem;
        }else if(exampleItem != null) {
            return exampleItem;
        } else if(templateItem != null) {
            return templateItem;
        }else {
            return null;
        }
    }

    /**
     * Convenience method to pull the Audio URL and Duration together.
     * If there is no Audio URL, the returned AudioURLObject will be null.
     */
    public AudioURLObject getAudioURLObject() {
        // Without a URL no object is returned, even if a duration is set.
        if (audioInstructionsUrl == null) {
            return null;
        }
        // Built once from the current fields. Only setAudioURLObject refreshes it, so direct field
        // changes are not picked up here.
        if (mAudioURLObject == null) {
            mAudioURLObject = new AudioURLObject(this.audioInstructionsUrl, this.audioInstructionsDuration);
        }
        return mAudioURLObject;
    }

    /**
     * Convenience method to set the two audio params together.
     */
    public void setAudioURLObject(String audioUrl, double audioDuration) {
        this.audioInstructionsUrl = audioUrl;
        this.audioInstructionsDuration = audioDuration;
        // Rebuilt right away so the cached object never holds the old URL or duration.
        mAudioURLObject = new AudioURLObject(this.audioInstructionsUrl, this.audioInstructionsDuration);
    }

    // endregion

    // region Getter and Setters

    @SerializedName("preview_item")
    public Item serverPreviewItem;

    /**
     * Only ARCHIVED refuses new responses. NOT_SET, NEW, SCHEDULED, PUBLISHED and LIBRARY all
     * accept them.
     */
    public Boolean getAcceptsNewResponses() {
        return getState() != State.ARCHIVED;
    }

    /**
     * @return List of Assignee Person IDs.
     */
    public List<String> getAssigneeIds() {
        // Null when the API sent no assignee ids, which is distinct from an empty list.
        return (assigneeIds == null) ? null : assigneeIds.objects;
    }

    /**
     * @return a string representation of the names of the assignees,
     * eg "Lassie, Jon Snow"
     */
    public String getAssigneeNamesAsString() {
        // Sorts a copy so the cached assignee list keeps its original order.
        List<Person> assignees = new ArrayList<>(this.getAssignees());
        Collections.sort(assignees, new Person.PersonComparator());

        List<String> names = new ArrayList<>();
        for (Person person : assignees) {
            names.add(person.getDisplayName());
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Assignees are expected to be comprised of {@link Person} objects. If only the assignee ids
     * are available, they will be used to create new "lightweight" {@link Person} objects.
     *
     * @return a lazily inflated list of {@link Person} objects.
     */
    public List<Person> getAssignees() {
        // Full Person objects win over bare ids. With only ids, lightweight Persons are made via
        // Person.newInstance. If both are null the cache stays null and is rechecked on the next
        // call. The returned list is the cached instance itself, so edits to it change this
        // Prompt.
        if (mAssignees == null) {
            if (assigneesApiRepresentation != null) {
                mAssignees = assigneesApiRepresentation.objects;
            } else if (assigneeIds != null) {
                List<Person> assignees = Lists.newArrayList();
                for (String assigneeId : assigneeIds.objects) {
                    assignees.add(Person.newInstance(assigneeId));
                }

                mAssignees = assignees;
            }
        }

        return mAssignees;
    }

    /**
     * @return List of Folder IDs.
     */
    public List<String> getFolderIds() {
        // Returns null, not an empty list, when there are no tags. Otherwise ids follow the tag
        // order.
        if (tags != null && tags.objects != null) {
            List<String> folderIds = new ArrayList<>();
            for (Tag tag : tags.objects) {
                folderIds.add(tag.id());
            }

            return folderIds;
        }

        return null;
    }

    /**
     * @return a string representation of the names of the folders,
     * eg "Folder 1, Folder 2, Folder 3"
     */
    public String getFolderNamesAsString() {
        List<String> names = new ArrayList<>();
        if (tags != null && tags.objects != null) {
            for (Tag tag : tags.objects) {
                names.add(tag.tagName);
            }
        }
        String join = TextUtils.join(", ", names);
        return join;
    }

    /**
     * @return String ID of the item which holds the example resources.
     */
    public String getExampleItemId() {
        return exampleItem == null ? null : exampleItem.id();
    }

    /**
     * @return List of Grade Levels, e.g. "K" or "5".
     */
    public List<String> getSortedGradeLevels() {
        if (gradeLevels != null) {
            // Sorts gradeLevels in place and returns that same list. Labels are matched
            // case-insensitively: pre-k first, then k, then numbers ascending, with other last.
            // For example, ["3","other","K","10","Pre-K"] becomes ["Pre-K","K","3","10","other"].
            Collections.sort(gradeLevels, (o1, o2) -> {
                if (o1.equalsIgnoreCase("pre-k")) {
                    return -1;
                } else if (o2.equalsIgnoreCase("pre-k")){
                    return 1;
                } else if (o1.equalsIgnoreCase("k")) {
                    return -1;
                } else if (o2.equalsIgnoreCase("k")){
                    return 1;
                } else if (o1.equalsIgnoreCase("other")){
                    return 1;
                } else if (o2.equalsIgnoreCase("other")){
                    return -1;
                }

                // Any value that is not one of the three labels is parsed as an integer, so "10"
                // sorts after "3" rather than in string order.
                Integer o1Int = Integer.valueOf(o1);
                Integer o2Int = Integer.valueOf(o2);
                return o1Int.compareTo(o2Int);
            });
            return gradeLevels;
        }

        return null;
    }

    /**
     * @return String ID of the item which holds the template.
     */
    public String getTemplateItemId() {
        return templateItem == null ? null : templateItem.id();
    }

    /**
     * @return the ID of the most recent draft {@link Item} for this prompt.
     */
    public String getMostRecentDraftItemId() {
        return draftResponseItemIds.get(0);
    }

    /**
     * @return a {@link PromptLibraryAudiences} object that represents the different audiences
     * a prompt can be shared to.
     */
    public PromptLibraryAudiences getLibraryAudiences() {
        // Null when the API sent no audiences. Otherwise it is built once and reused.
        if (rawStringsLibraryAudiences == null) {
            return null;
        }

        if (mLibraryAudience == null) {
            mLibraryAudience = new PromptLibraryAudiences(rawStringsLibraryAudiences.objects);
        }

        return mLibraryAudience;
    }

    /**
     * @return if this {@link Prompt} is shared to a School Library or not.
     */
    public boolean isSharedToOrg() {
        PromptLibraryAudiences audiences = getLibraryAudiences();
        if (audiences == null) {
            return false;
        }
        return audiences.hasSchoolOrg();
    }

    public State getState() {
        // Matching is exact and case-sensitive against the State api strings. Missing or unknown
        // values give NOT_SET.
        if (stateApiString == null) {
            return State.NOT_SET;
        }
        if (stateApiString.equals("new")) {
            return State.NEW;
        }
        if(stateApiString.equals("scheduled")) {
            return State.SCHEDULED;
        }
        if(stateApiString.equals("published")) {
            return State.PUBLISHED;
        }
        if(stateApiString.equals("archived")) {
            return State.ARCHIVED;
        }
        if(stateApiString.equals("library")) {
            return State.LIBRARY;
        }
        return State.NOT_SET;
    }

    // endregion

    // region Conveniences

    public boolean currentUserIsAuthor() {
        // Compares Person ids. isBookmarked below compares with Person.equals instead.
        return Session.getInstance().getPerson().id().equals(author.id());
    }

    /**
     * Bookmarked is a generic term for a privately owned Prompt in the Toolkit views
     *
     * @return true when the author of this Prompt is the current Person.
     */
    public boolean isBookmarked() {
        return author.equals(Session.getInstance().getPerson());
    }

    /**
     * @return true if the Prompt has assignee ids.
     */
    public boolean isFeedPrompt() {
        // The presence of the id list counts, even when it is empty. setAssignees always makes
        // this true.
        return assigneeIds != null;
    }

    /**
     * A prompt is original unless it was copied from another one.
     *
     * @return true when an original Prompt, false when an copied Prompt.
     */
    public boolean isOriginalPrompt() {
        return receivedFromPerson == null;
    }

    /**
     * @return the community library submission status of this {@link Prompt}.
     */
    public PublicSubmissionStatus getSubmissionStatus() {
        // Objects.equals lets a null status fall through. Null and unrecognized values both give
        // NOT_SUBMITTED.
        if(java.util.Objects.equals(communitySubmissionStatus, PublicSubmissionStatus.APPROVED.getValue())) {
            return PublicSubmissionStatus.APPROVED;
        } else if(java.util.Objects.equals(communitySubmissionStatus, PublicSubmissionStatus.REJECT.getValue())) {
            return PublicSubmissionStatus.REJECT;
        }else if(java.util.Objects.equals(communitySubmissionStatus, PublicSubmissionStatus.WAITING_FOR_APPROVAL.getValue())) {
            return PublicSubmissionStatus.WAITING_FOR_APPROVAL;
        }
        return PublicSubmissionStatus.NOT_SUBMITTED;
    }

    /**
     * The api strings must match the literals parsed in getState. Keep both in step when adding a
     * state.
     */
    public enum State {
        NOT_SET("", 0),
        NEW("new", 1),
        SCHEDULED("scheduled", 2),
        PUBLISHED("published", 3),
        ARCHIVED("archived", 4),
        LIBRARY("library", 5);

        private String mApiString;
        private int mValue;

        State(String apiString, int value) {
            mApiString = apiString;
            mValue = value;
        }

        public String getApiString() {
            return mApiString;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     *
     *  There are four values of the Community Submission Status (all nullable in the API)
     *  'not_submitted', 'rejected', 'approved', 'waiting_for_approval'
     */
    public enum PublicSubmissionStatus {


        /**
         * Each value string must equal the API's communitySubmissionStatus text for
         * getSubmissionStatus to map it. Anything else maps to NOT_SUBMITTED.
         */
        NOT_SUBMITTED("not_submitted", R.string.publish_prompt_not_submitted),
        WAITING_FOR_APPROVAL("waiting_for_approval", R.string.publish_prompt_waiting_for_approval),
        REJECT("rejected", R.string.publish_prompt_edit_and_resubmit),
        APPROVED("approved", R.string.publish_prompt_approved);

        private String mValue;
        private int mDisplayStringId;

        PublicSubmissionStatus(String value, int displayId) {
            mValue = value;
            mDisplayStringId = displayId;
        }

        public int getDisplayString(){
            return mDisplayStringId;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum PersonResponseState {
        NOT_ELIGIBLE, // the current session is neither a student nor a classroom session
        SHARED_DEVICE, // the current session is a classroom shared device session
        NO_RESPONSE, // the current user has not created a draft or responded
        DRAFTED, // the current user has draft(s) but no published
        RESPONDED // the current user has published

    }

    /**
     * If a prompt has no respondents it should be DELETED,
     * otherwise the prompt should be ARCHIVED. A DRAFT prompt
     * should not allow a prompt creator to either DELETE or ARCHIVE.
     */
    public enum RemovalBehavior {
        /**
         * NONE is returned for NEW and ARCHIVED prompts.
         */
        NONE,
        DELETE,
        ARCHIVE
    }

    /**
     * @return true if at least one draft response exists
     */
    public Boolean hasDraftItem() {
        // A null list counts as having no draft.
        return (draftResponseItemIds != null && draftResponseItemIds.size() > 0);
    }

    public boolean hasPublicProfile(){
        return publicProfilePagePath != null;
    }

    /**
     * Returns the response state of this prompt for the current user.
     */
    public PersonResponseState getResponseStateForCurrentUser() {

        // Order matters. A session that is neither student nor classroom is NOT_ELIGIBLE before
        // the shared-device check runs. Having responded outranks having a draft.
        Session session = Session.getInstance();
        Person currentUser = session.getPerson();
        boolean isPersonSession = session.isStudentSession() || session.isClassroomSession();

        if (!isPersonSession) {
            return PersonResponseState.NOT_ELIGIBLE;
        } else if (session.isClassroomSharedDeviceSession()) {
            return PersonResponseState.SHARED_DEVICE;
        } else if (getRespondents() != null && getRespondents().contains(currentUser)){
            return PersonResponseState.RESPONDED;
        } else if (draftResponseItemIds != null && draftResponseItemIds.size() > 0){
            return PersonResponseState.DRAFTED;
        }

        return PersonResponseState.NO_RESPONSE;
    }

    public boolean hasCurrentUserResponded(){
        // Only NO_RESPONSE yields false, so NOT_ELIGIBLE, SHARED_DEVICE and DRAFTED all count as
        // responded here.
        return getResponseStateForCurrentUser() != PersonResponseState.NO_RESPONSE;
    }

    /**
     * The actions for removing a draft or response are different when the Prompt is a
     * DRAFT, PUBLISHED, or ARCHIVED.
     *
     * @return {@link RemovalBehavior}
     */
    public RemovalBehavior getRemovalBehavior(){
        State state = getState();
        // All other states, including NOT_SET, SCHEDULED and LIBRARY, depend on hasRespondents.
        if(state == State.NEW || state == State.ARCHIVED){
            return RemovalBehavior.NONE;
        }
        return (hasRespondents) ? RemovalBehavior.ARCHIVE: RemovalBehavior.DELETE;
    }

    /**
     * Use the respondent ID list to create "lightweight" {@link Person} objects if necessary.
     */
    public List<Person> getRespondents(){
        // Same precedence and caching as getAssignees: full objects first, then ids.
        if (mRespondents == null){

            if (respondentsApiRepresentation != null) {
                mRespondents = respondentsApiRepresentation.objects;
            } else if (respondentsIds != null) {
                List<Person> respondents = Lists.newArrayList();
                for (String responseId : respondentsIds.objects) {
                    respondents.add(Person.newInstance(responseId));
                }

                mRespondents = respondents;
            }
        }

        return mRespondents;
    }

    public String getSubjectDisplayStrings() {
        return Prompt.getSubjectDisplayStringsFromSubjects(subjects.objects);
    }

    public List<String>getSubjectKeyIDsCopy() {
        return Prompt.getSubjectKeyIDsCopyFromSubjects(subjects.objects);
    }

    public List<Subject> getSubjectObjects() {
        return subjects.objects;
    }

    public boolean hasTags() {
        return (tags != null) && (!tags.isEmpty());
    }

    public List<OrgOrDistrictAPIObject> getOrgsAndDistricts(List<OrgOrDistrictAPIObject> schoolsAndDistricts) {

        // Keeps the input order. Each candidate id is checked against both the org list and the
        // district list.
        List<OrgOrDistrictAPIObject> orgsAndDistricts = new ArrayList<>();
        for (OrgOrDistrictAPIObject currSchoolOrDistrict : schoolsAndDistricts) {

            String schoolId = currSchoolOrDistrict.id;

            if (orgsSharedWith.contains(schoolId) || districtsSharedWith.contains(schoolId)) {
                orgsAndDistricts.add(currSchoolOrDistrict);
            }
        }
        return orgsAndDistricts;
    }

    public boolean isScheduledForLater() {
        if(publishDate == null) {
            return false;
        }
        // longValue drops any fraction before conversion, so 1500000000.7 is treated as
        // 1500000000.
        long publishLong = DateTimeUtils.convertTimeInEpochToMillis(publishDate.longValue());
        return publishLong > System.currentTimeMillis();
    }

    public void setSubmissionStatus(PublicSubmissionStatus status) {
        // The status must be non-null, because its API value is read directly.
        communitySubmissionStatus = status.getValue();
    }

    // endregion

    // region Setters

    public void setAssignees(List<Person> assignees) {
        // The cache and the id list are updated together. The ids are rebuilt in the same order as
        // the given Persons.
        mAssignees = assignees;

        List<String> assigneeIds = new ArrayList<>();
        for (Person person : assignees) {
            assigneeIds.add(person.id());
        }
        setAssigneeIds(assigneeIds);
    }

    private void setAssigneeIds(List<String> assigneeIds) {
        // Creates the wrapper when it is absent, which makes isFeedPrompt true from then on.
        if (this.assigneeIds == null) {
            this.assigneeIds = new APIObjectList<>();
        }
        this.assigneeIds.objects = assigneeIds;
    }

    // endregion

    // region Display Strings Helper Methods

    /**
     * Static helper to convert a list of {@link OrgOrDistrictAPIObject}
     * to a Comma seperated {@link String} to be displayed.
     */
    public static String getSchoolsAndDistrictsDisplayStrings(List<OrgOrDistrictAPIObject> schoolsAndDistricts) {
        // Null or empty input gives null, not an empty string.
        if (schoolsAndDistricts == null || schoolsAndDistricts.isEmpty()) {
            return null;
        }
        List<String> sharedWithNames = new ArrayList<>();
        for (OrgOrDistrictAPIObject currSchoolOrDistrict : schoolsAndDistricts) {
            sharedWithNames.add(currSchoolOrDistrict.displayName);
        }

        return StringUtils.getConcatenatedStringFromStrings(sharedWithNames, ", ");
    }

    /**
     * Static helper to convert a list of {@link Subject}
     * to a Comma separated {@link String} to be displayed.
     */
    public static String getSubjectDisplayStringsFromSubjects(List<Subject> subjects){
        // Null or empty input gives null, not an empty string.
        if (subjects == null || subjects.isEmpty()){
            return null;
        }
        List<String> displayStrings = new ArrayList<>();
        for (Subject subject : subjects){
            displayStrings.add(subject.displayName);
        }

        return StringUtils.getConcatenatedStringFromStrings(displayStrings, ", ");
    }

    public static List<String> getSubjectKeyIDsCopyFromSubjects(List<Subject> subjects){
        // Never returns null. A fresh list is made on each call, so callers may change it.
        List<String> copy = new ArrayList<>();

        if (subjects != null){
            for (Subject subject : subjects ){
                copy.add(subject.keyword);
            }
        }

        return copy;
    }

    public boolean hasAnnotatedMultipageExampleOrTemplateItem() {

        // Either the example or the template being annotated multipage is enough.
        if ((exampleItem != null) && (exampleItem.isAnnotatedMultipage)) {
            return true;
        }

        if ((templateItem != null) && (templateItem.isAnnotatedMultipage)) {
            return true;
        }

        return false;

    }

    public List<String> getSkillIds(){
        // A new list is made on each call, in the order of skills.objects.
        List<String> skillKeys = new ArrayList<>();
        for(SkillsResponse.Skill skill : skills.objects){
            skillKeys.add(skill.id);
        }
        return skillKeys;
    }

    public boolean hasSkills(){
        return skills.isEmpty() == false;
    }

    // endregion
}
