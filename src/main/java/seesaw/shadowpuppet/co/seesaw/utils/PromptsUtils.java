/*
 * Supplies helpers for the prompt feed and the prompt editor. The empty-state view builds an image
 * address from the current class's grade level, a tablet check and the screen density, and loads
 * it into an inflated layout. getFilterTypes picks the feed's filter tabs from the session kind
 * and two toggles. The copy methods put share strings on the clipboard under one label. The
 * getChecked methods pull the selected values out of lists of checkable rows, and the last method
 * collects the items still awaiting approval.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptAssigneeStatusResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelEnum;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.OrgOrDistrictCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.SubjectCheckableObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagStudentCheckableAdapter;

public class PromptsUtils {
    /**
     * The address is a fixed prefix, then "m_" for phones only, "activity_examples_", a grade
     * band, a density suffix and ".png". Grade codes are compared ignoring case, but grades one to
     * five append gradeLevel as given, so its case carries into the address. A null gradeLevel
     * throws NullPointerException on the first comparison.
     */
    private static String getEmptyStateImageUrl(Context context, String gradeLevel, boolean isTablet) {
        StringBuilder builder = new StringBuilder("https://files.learning-journal.example/admin_tool_uploads/");

        if (!isTablet) {
            builder.append("m_");
        }

        builder.append("activity_examples_");

        if (gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.PRE_K.getCode())) {
            builder.append("prek");
        } else if (gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.K.getCode())) {
            builder.append("k");
        } else if (gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FIRST.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SECOND.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.THIRD.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FOURTH.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.FIFTH.getCode())) {
            builder.append(gradeLevel); // grades 1-5 use the grade level code as is
        } else if (gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SIXTH.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.SEVENTH.getCode()) ||
                gradeLevel.equalsIgnoreCase(GradeLevelEnum.GradeLevelType.EIGHTH.getCode())) {
            builder.append("6_8");
        } else { // any other grade level
            builder.append("9_12");
        }

        // DENSITY_DEFAULT equals DENSITY_MEDIUM, so low and medium screens get no suffix, high and
        // extra high get "_2x", and every other density, including extra-extra-high and in-between
        // values, gets "_3x". Example: a phone in a sixth-grade class at DENSITY_XHIGH ends in
        // "m_activity_examples_6_8_2x.png".
        float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi == context.getResources().getDisplayMetrics().DENSITY_LOW || densityDpi == context.getResources().getDisplayMetrics().DENSITY_DEFAULT) {
            // do not specify DPI (1X)
        } else if (densityDpi == context.getResources().getDisplayMetrics().DENSITY_HIGH || densityDpi == context.getResources().getDisplayMetrics().DENSITY_XHIGH) {
            builder.append("_2x");
        } else {
            builder.append("_3x");
        }

        builder.append(".png");

        return builder.toString();
    }

    /**
     * The layout is inflated without a parent, so the caller must attach the returned view. The
     * session must have a class object, because its gradeLevel is read directly.
     */
    public static View getEmptyStateViewForGrade(Context context) {
        View emptyStateView = View.inflate(context, R.layout.empty_state_prompts_feed, null);

        ImageView promptThumbnails = (ImageView)emptyStateView.findViewById(R.id.prompt_empty_state_prompt_thumbnails);

        boolean isTablet = AppUtils.isTablet(context);
        Session session = Session.getInstance();
        MCClass mcClass = session.getClassObject();
        String gradeLevel = mcClass.gradeLevel;
        ImageUtils.loadImageFromUri(context, getEmptyStateImageUrl(context, gradeLevel, isTablet), promptThumbnails);

        return emptyStateView;
    }

    /**
     * Each constant carries the string resource for its tab label; getFilterTypes decides which
     * constants each kind of session sees.
     */
    public enum FilterType {
        ALL(R.string.prompt_feed_filter_all),
        NEEDS_RESPONSE(R.string.prompt_feed_filter_awaiting_response),
        SHARED_TO_CLASS(R.string.prompt_feed_filter_shared),
        SCHEDULED_FOR_LATER(R.string.prompt_feed_filter_scheduled),
        ARCHIVED(R.string.prompts_archived),
        TO_DO(R.string.prompt_feed_filter_to_do),
        IN_PROGRESS(R.string.prompts_in_progress),
        DONE(R.string.done);

        private int mStringId;

        FilterType(int stringId) {
            mStringId = stringId;
        }

        public int getStringId() {
            return mStringId;
        }
    }

    /**
     * Returns a new mutable list on each call. The specific-student check comes first, so a
     * session that also counts as a teacher session still gets the student filters. Students get
     * TO_DO and DONE, plus IN_PROGRESS between them when draft access is on; with the flag off
     * they get NEEDS_RESPONSE and ALL. Teachers get shared, scheduled and archived, and any other
     * session gets ALL alone.
     */
    public static List<FilterType> getFilterTypes() {
        Session session = Session.getInstance();

        if (session.isLoggedInAsSpecificStudent()) {
            FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
            if (featureFlagManager.evaluateFlagForBooleanFeature("filter-student-draft-response-in-activity-feed")) {
                if (DraftUtils.isDraftAccessEnabled()) {
                    return new ArrayList<>(Arrays.asList(
                            FilterType.TO_DO,
                            FilterType.IN_PROGRESS,
                            FilterType.DONE
                    ));
                } else {
                    return new ArrayList<>(Arrays.asList(
                            FilterType.TO_DO,
                            FilterType.DONE
                    ));
                }
            } else {
                return new ArrayList<>(Arrays.asList(
                        FilterType.NEEDS_RESPONSE,
                        FilterType.ALL
                ));
            }
        } else if (session.isTeacherSession()) {
            // Teachers get all three filters
            return new ArrayList<>(Arrays.asList(
                    FilterType.SHARED_TO_CLASS,
                    FilterType.SCHEDULED_FOR_LATER,
                    FilterType.ARCHIVED
            ));
        }

        // Other sessions get the default filter
        return new ArrayList<>(Arrays.asList(
                FilterType.ALL
        ));
    }

    /**
     * Uses the same clipboard label as copyLink, so the two copies differ only in the text placed
     * on the clipboard.
     */
    public static void copyEmbedCode(Context context, String embedCode) {
        String labelName = context.getString(R.string.prompt_share_link_label);
        ClipboardUtils.copyTextToClipboard(context, labelName, embedCode, true);
    }

    public static void copyLink(Context context, String link) {
        String labelName = context.getString(R.string.prompt_share_link_label);
        ClipboardUtils.copyTextToClipboard(context, labelName, link, true);
    }

    /**
     * Each row is cast to SubjectCheckableObject, so a row of another type throws
     * ClassCastException. The selected subjects keep the list's order, and an empty list gives an
     * empty result.
     */
    public static List<Subject> getCheckedSubjects(List<CheckableRowObject> subjectCheckables) {
        List<Subject> checkedSubjects = new ArrayList<>();
        for (CheckableRowObject checkable: subjectCheckables) {
            SubjectCheckableObject subjectCheckableObject = (SubjectCheckableObject) checkable;
            if (subjectCheckableObject.isSelected()) {
                checkedSubjects.add(subjectCheckableObject.getSubject());
            }
        }

        return checkedSubjects;
    }

    /**
     * Returns grade-level codes, not row objects, for the selected rows in list order; a row that
     * is not a GradeLevelCheckableObject throws ClassCastException.
     */
    public static List<String> getCheckedGradeLevels(List<CheckableRowObject> gradeLevelCheckables) {
        List<String> checkedGradeLevels = new ArrayList<>();
        for (CheckableRowObject gradeLevelCheckable : gradeLevelCheckables) {
            GradeLevelCheckableObject checkableObject = (GradeLevelCheckableObject) gradeLevelCheckable;
            if (checkableObject.isSelected()) {
                checkedGradeLevels.add(checkableObject.getCode());
            }
        }

        return checkedGradeLevels;
    }

    /**
     * The cast through Object is unchecked, so a wrong row type only fails with ClassCastException
     * when the loop reaches it. Selected rows whose person is null are skipped.
     */
    public static List<Person> getCheckedAssignees(List<CheckableRowObject> assigneeCheckables) {
        List<Person> checkedAssignees = new ArrayList<>();
        for (TagStudentCheckableAdapter.StudentCheckableRowObject checkableRowObject : (List<TagStudentCheckableAdapter.StudentCheckableRowObject>) (Object)assigneeCheckables) {
            Person person = checkableRowObject.getPerson();
            if (checkableRowObject.isSelected() && person != null) {
                checkedAssignees.add(person);
            }
        }

        return checkedAssignees;
    }

    /**
     * Same unchecked-cast pattern as getCheckedAssignees; the selected organizations and districts
     * are returned in list order.
     */
    public static List<OrgOrDistrictAPIObject> getCheckedOrgsAndDistricts(List<CheckableRowObject> orgOrDistrictCheckables) {
        List<OrgOrDistrictAPIObject> checkedOrgsAndDistricts = new ArrayList<>();
        for (OrgOrDistrictCheckableObject checkableObject: (List<OrgOrDistrictCheckableObject>)(Object)orgOrDistrictCheckables) {
            if (checkableObject.isSelected()) {
                checkedOrgsAndDistricts.add(checkableObject.getOrgOrDistrict());
            }
        }

        return checkedOrgsAndDistricts;
    }

    /**
     * Keeps only responses whose status is AWAITING_APPROVAL and takes each one's most recent
     * item, in input order.
     */
    public static List<Item> getUnapprovedResponsesFromAssigneeStatusResponses(List<PromptAssigneeStatusResponse> assigneeStatusResponses) {
        List<Item> unapprovedResponses = new ArrayList<>();

        for (PromptAssigneeStatusResponse assigneeStatusResponse : assigneeStatusResponses) {
            if (assigneeStatusResponse.getResponseStatus() == PromptAssigneeStatusResponse.ResponseStatus.AWAITING_APPROVAL) {
                unapprovedResponses.add(assigneeStatusResponse.getMostRecentItem());
            }
        }

        return unapprovedResponses;
    }
}
