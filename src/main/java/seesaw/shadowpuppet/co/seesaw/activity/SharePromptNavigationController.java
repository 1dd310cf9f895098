/*
 * Drives the multi-step flow for sharing or publishing a prompt, switching screens according to
 * which callback a child fragment fires. The flow opens on the share options screen and moves to
 * student/folder tagging, one of two library publish screens, or a confirmation screen. Each move
 * goes through initiateTransition, which ends in handleTransition and push, pop or pop-to-root
 * operations. A single SharePromptCompletionPayload carries the prompt, the library info and a
 * result code through every step and is updated by the success callbacks. The tagging step's
 * implementation is chosen by a boolean feature flag, which is checked separately in the enum, in
 * didSelectTagStudentsForClass and through instanceof tests on the live fragment.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.classroom.TagPickerContainerFragment;
import seesaw.shadowpuppet.co.classroom.TagSelectionCallback;
import seesaw.shadowpuppet.co.classroom.TriToggleContainerFragment;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.SharePromptConfirmationFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.SharePromptOptionsContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.TagStudentsOrFoldersToggleContainer;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationController;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationStep;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;

public class SharePromptNavigationController extends NavigationController<SharePromptActivity,
        SharePromptNavigationController.SharePromptNavigationStep, SharePromptNavigationController.SharePromptCompletionPayload>
        implements SharePromptOptionsContainerFragment.SharePromptClassesTeachersCallback,
        TagSelectionCallback, SharePromptConfirmationFragment.SharePromptConfirmationCallback,
        PublishPromptFragment.PublishPromptPresenterCallback {


    /**
     * The payload is created here, so the getters used by start() are filled before any fragment
     * is built, and the step begins at START so the first transition takes the START branch of
     * handleTransition.
     */
    public SharePromptNavigationController(Prompt prompt, PromptLibraryInfoResponse promptLibraryInfoResponse) {
        super();
        mPayload = new SharePromptCompletionPayload(prompt, promptLibraryInfoResponse);
        mCurrentStep = SharePromptNavigationStep.START;
    }

    protected SharePromptNavigationStep getStep() {
        return mCurrentStep;
    }

    @Override
    public void start() {
        // Passing this as the callback routes the options screen's tag, publish and share events
        // back into the methods below.
        Fragment sharePromptFragment = SharePromptOptionsContainerFragment.newInstance(
                mPayload.getPrompt(), mPayload.getPromptLibraryInfo(), this);
        sharePromptFragment.setRetainInstance(false);
        initiateTransition(SharePromptNavigationStep.SHARE_PROMPT, sharePromptFragment);
    }

    /**
     * Looks up the options fragment already in the back stack by its step tag instead of building
     * a new one, so its state is kept when the flow returns from tagging.
     */
    private SharePromptOptionsContainerFragment getSharePromptFragment() {
        Fragment fragment = getFragmentByTag(SharePromptNavigationStep.SHARE_PROMPT.getTag());
        return (SharePromptOptionsContainerFragment) fragment;
    }

    /**
     * Decides whether the toolbar check button must be disabled, which is when nothing at all is
     * tagged. The two fragment types expose different getters, so each is read on its own branch.
     */
    private boolean shouldDisableGreenCheckForTagging() {
        Fragment fragment = getFragmentByTag(SharePromptNavigationStep.TAG_STUDENTS_OR_FOLDERS.getTag());
        if (fragment instanceof TagPickerContainerFragment) {
            TagPickerContainerFragment tagPickerContainerFragment = (TagPickerContainerFragment) fragment;
            List<Person> taggedStudents = tagPickerContainerFragment.getTaggedStudents();
            List<Tag> taggedFolders = tagPickerContainerFragment.getTaggedFolders();
            List<String> taggedSkills = tagPickerContainerFragment.getTaggedSkills();
            // A null skills list counts as a selection, so the button stays enabled. For example,
            // with no students, no folders and skills == null, this returns false.
            if (taggedFolders.isEmpty() && taggedStudents.isEmpty() && taggedSkills != null && taggedSkills.isEmpty()) {
                return true;
            }
            return false;
        }
        // Any fragment under this tag that is not a TagPickerContainerFragment is treated as the
        // older toggle container, which has no skills to check.
        TagStudentsOrFoldersToggleContainer tagStudentsOrFoldersToggleContainer = (TagStudentsOrFoldersToggleContainer) fragment;
        List<Person> taggedStudents = tagStudentsOrFoldersToggleContainer.getTaggedStudents();
        List<Tag> taggedFolders = tagStudentsOrFoldersToggleContainer.getTaggedFolders();
        if (taggedFolders.isEmpty() && taggedStudents.isEmpty()) {
            return true;
        }
        return false;
    }

    // --------------------------------------------------
    // Share Flow Callbacks
    // --------------------------------------------------

    @Override
    public void didSelectTagStudentsForClass(MCClass mcClass, ArrayList<Person> taggedStudents, ArrayList<Tag> taggedFolders,
                                             ArrayList<String> taggedSkills, boolean allStudentsTagged) {
        // The screen treats "all students" as selected either when the class-wide option is on
        // with no one picked one by one, or when every student is picked. For a class of 25,
        // picking all 25 sets the flag just as an empty list with allStudentsTagged true does.
        boolean allStudentsTaggedFlag = false;
        if ((taggedStudents.isEmpty() && allStudentsTagged) || taggedStudents.size() == mcClass.getNumStudents(true)) {
            allStudentsTaggedFlag = true;
        }

        // The flag picks which tagging fragment is built, but both branches register under the
        // same TAG_STUDENTS_OR_FOLDERS step, so the tag lookups below work for either.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("skills-activity-share-flow-and-approval-flow-improvements")) {
            Fragment tagStudentsOrFoldersToggleContainer = TagPickerContainerFragment.create(
                    mcClass, taggedStudents, taggedFolders, allStudentsTaggedFlag, mPayload.getPrompt(), allStudentsTagged, taggedSkills, this);
            tagStudentsOrFoldersToggleContainer.setRetainInstance(false);
            initiateTransition(SharePromptNavigationStep.TAG_STUDENTS_OR_FOLDERS, tagStudentsOrFoldersToggleContainer);
        } else {
            Fragment tagStudentsOrFoldersToggleContainer = TagStudentsOrFoldersToggleContainer.newInstance(
                    mcClass, taggedStudents, taggedFolders, allStudentsTaggedFlag, this);
            tagStudentsOrFoldersToggleContainer.setRetainInstance(false);
            initiateTransition(SharePromptNavigationStep.TAG_STUDENTS_OR_FOLDERS, tagStudentsOrFoldersToggleContainer);

        }
    }

    @Override
    public void didUpdateTaggedStudents(MCClass mcClass, ArrayList<Person> updatedStudents) {
        // didUpdateTaggedStudents, didUpdateTaggedFolders and didUpdateTaggedSkills each re-read
        // the whole selection from the live fragment, not only the changed list, so the button
        // state reflects every category together.
        mActivity.setRightToolbarButtonDisabled(shouldDisableGreenCheckForTagging());
    }

    @Override
    public void didUpdateTaggedFolders(ArrayList<Tag> updatedFolders) {
        mActivity.setRightToolbarButtonDisabled(shouldDisableGreenCheckForTagging());
    }

    @Override
    public void didUpdateTaggedSkills(ArrayList<String> taggedSkills) {
        mActivity.setRightToolbarButtonDisabled(shouldDisableGreenCheckForTagging());
    }

    @Override
    public void didPreparePromptForSeesawLibrarySubmission(APIObjectList<Subject> subjects, Prompt prompt) {
        Fragment publishPromptToSeesawFragment = PublishPromptToSeesawFragment.newInstance(subjects, prompt, this);
        publishPromptToSeesawFragment.setRetainInstance(false);
        initiateTransition(SharePromptNavigationStep.PUBLISH_TO_SEESAW_LIBRARY_PROMPT, publishPromptToSeesawFragment);
    }

    @Override
    public void didPreparePromptForOrgOrDistrictLibrarySubmission(APIObjectList<Subject> subjects, List<OrgOrDistrictAPIObject> orgOrDistrictAPIObjects, Prompt prompt) {
        Fragment publishPromptToOrgFragment = PublishPromptToOrgFragment.newInstance(subjects, orgOrDistrictAPIObjects, prompt, this);
        publishPromptToOrgFragment.setRetainInstance(false);
        initiateTransition(SharePromptNavigationStep.PUBLISH_TO_ORG_LIBRARY_PROMPT, publishPromptToOrgFragment);
    }

    @Override
    public void promptRemovalDidSucceed(Prompt prompt) {
        // Like promptPublishDidSucceed, this marks the payload as RESULT_OK without moving to
        // another step.
        updatePayloadPromptSubmissionStatus(prompt);
        mPayload.setResultCode(Activity.RESULT_OK);
    }

    @Override
    public void promptPublishDidSucceed(String orgName, String titleName, Prompt prompt){
        updatePayloadPromptSubmissionStatus(prompt);
        mPayload.setResultCode(Activity.RESULT_OK);
    }

    /**
     * Copies only the submission status and banner flag onto the payload's existing prompt, so the
     * rest of the prompt the flow started with is kept.
     */
    private void updatePayloadPromptSubmissionStatus(Prompt prompt) {
        Prompt promptInPayload = mPayload.getPrompt();
        promptInPayload.setSubmissionStatus(prompt.getSubmissionStatus());
        promptInPayload.canShowContributeBanner = prompt.canShowContributeBanner;
        mPayload.setPrompt(promptInPayload);
    }

    @Override
    public void didSelectKeepBrowsing() {
        // Keep browsing ends the whole flow rather than stepping back to an earlier screen.
        finishFlow();
    }

    @Override
    public void didSharePromptToClasses(List<MCClass> classesSharedTo, Prompt prompt) {
        // Unlike the publish callbacks, sharing replaces the payload prompt outright with the one
        // returned, for instance to carry its scheduling state.
        mPayload.setPrompt(prompt);
        mPayload.setResultCode(Activity.RESULT_OK);
        SharePromptConfirmationFragment sharePromptConfirmationFragment =
                SharePromptConfirmationFragment.newInstance(this, (ArrayList)classesSharedTo,
                        prompt.isScheduledForLater());
        sharePromptConfirmationFragment.setRetainInstance(false);
        // Coming from SHARE_PROMPT, handleTransition pops to the root and replaces it, so Back
        // from the confirmation cannot return to the tagging or options screens.
        initiateTransition(SharePromptNavigationStep.SHARE_CONFIRMATION, sharePromptConfirmationFragment);
    }

    @Override
    protected void updateRightToolbarItemsAfterBackStackChange() {
        // Only the tagging step gets the green check button. Its click sends the retained options
        // fragment back through a SHARE_PROMPT transition, where tagged data is copied over before
        // the pop.
        switch(mCurrentStep) {
            case TAG_STUDENTS_OR_FOLDERS:
                mActivity.setGreenCheckToolbarRightButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        initiateTransition(SharePromptNavigationStep.SHARE_PROMPT, getSharePromptFragment());
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected String getCenterTitleAfterBackStackChange() {
        switch(mCurrentStep) {
            case SHARE_PROMPT:
                return mActivity.getString(R.string.title_activity_share_prompt);
            case TAG_STUDENTS_OR_FOLDERS:
                return mActivity.getString(R.string.prompt_share_prompt_select_students_or_folders);
            case SHARE_CONFIRMATION:
                return mActivity.getString(R.string.prompt_share_prompt_shared_confirmation);
            case PUBLISH_TO_SEESAW_LIBRARY_PROMPT:
                return mActivity.getString(R.string.publish_prompt_seesaw_title);
            case PUBLISH_TO_ORG_LIBRARY_PROMPT:
                // The org publish title depends on whether the library info lists districts, so
                // the heading covers districts only when some exist.
                if (mPayload.getPromptLibraryInfo().hasDistricts()) {
                    return mActivity.getString(R.string.publish_prompt_org_and_district_title);
                } else {
                    return mActivity.getString(R.string.publish_prompt_org_title);
                }
            default:
                return null;
        }
    }


    // --------------------------------------------------
    // Payload Object Implementation
    // --------------------------------------------------

    public static class SharePromptCompletionPayload implements Serializable {

        private Prompt mPrompt;
        private PromptLibraryInfoResponse mPromptLibraryInfo;
        /**
         * Stays RESULT_CANCELED unless a share, publish or removal success callback sets
         * RESULT_OK, so leaving early reports a cancel.
         */
        private int mResultCode = Activity.RESULT_CANCELED;

        public SharePromptCompletionPayload(Prompt prompt, PromptLibraryInfoResponse promptLibraryInfo) {
            mPrompt = prompt;
            mPromptLibraryInfo = promptLibraryInfo;
        }

        public Prompt getPrompt() {
            return mPrompt;
        }

        public PromptLibraryInfoResponse getPromptLibraryInfo() {
            return mPromptLibraryInfo;
        }

        public int getResultCode() {
            return mResultCode;
        }

        public void setPrompt(Prompt prompt) {
            mPrompt = prompt;
        }

        public void setResultCode(int resultCode) {
            mResultCode = resultCode;
        }



    }

    // --------------------------------------------------
    // Possible Steps in Share Flow
    // --------------------------------------------------

    enum SharePromptNavigationStep implements NavigationStep {
        /**
         * START has no tag or fragment and is used only as the "from" side of the first
         * transition.
         */
        START(null, null),
        SHARE_PROMPT(
                "FRAGMENT_TAG_SHARE_PROMPT_CLASSES_STUDENTS",
                SharePromptOptionsContainerFragment.class),
        /**
         * The flag is read once, when the enum class is first initialized, so flipping it later in
         * the same process does not change this step's fragment class.
         */
        TAG_STUDENTS_OR_FOLDERS(
                "FRAGMENT_TAG_STUDENTS_OR_FOLDERS",
                (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("skills-activity-share-flow-and-approval-flow-improvements") ? (Class) TriToggleContainerFragment.class : (Class) TagStudentsOrFoldersToggleContainer.class)),
        SHARE_CONFIRMATION("FRAGMENT_SHARE_CONFIRMATION",
                SharePromptConfirmationFragment.class),
        PUBLISH_TO_SEESAW_LIBRARY_PROMPT("PUBLISH_TO_SEESAW_LIBRARY_PROMPT",
                PublishPromptToSeesawFragment.class),
        PUBLISH_TO_ORG_LIBRARY_PROMPT("PUBLISH_TO_ORG_LIBRARY_PROMPT",
                PublishPromptToOrgFragment.class);

        private String mTag;
        private Class mFragmentClass;

        SharePromptNavigationStep(String tag, Class fragmentClass) {
            this.mTag = tag;
            this.mFragmentClass = fragmentClass;
        }

        @Override
        public String getTag() {
            return this.mTag;
        }

        @Override
        public Class getFragmentClass() {
            return this.mFragmentClass;
        }
    }


    // --------------------------------------------------
    // Step Transition Handling
    // --------------------------------------------------

    @Override
    protected void handleTransition(SharePromptNavigationStep from, SharePromptNavigationStep to, Fragment incomingFragment) {
        // Transitions not listed here, such as from a publish step or from SHARE_CONFIRMATION,
        // fall through and do nothing.
        switch (from) {
            case START:
                if (to == SharePromptNavigationStep.SHARE_PROMPT) {
                    pushFragment(incomingFragment, from, to);
                }
                break;
            case SHARE_PROMPT:
                if (to == SharePromptNavigationStep.PUBLISH_TO_ORG_LIBRARY_PROMPT || to == SharePromptNavigationStep.PUBLISH_TO_SEESAW_LIBRARY_PROMPT ||
                        to == SharePromptNavigationStep.PUBLISH_TO_ORG_LIBRARY_PROMPT ||
                        to == SharePromptNavigationStep.TAG_STUDENTS_OR_FOLDERS) {
                    pushFragment(incomingFragment, from, to);
                } else if (to == SharePromptNavigationStep.SHARE_CONFIRMATION) {
                    // Replacing the root clears the options and tagging screens, so the flow
                    // cannot go back into an already completed share.
                    popToRootAndReplace(incomingFragment, from, to);
                }
                break;
            case TAG_STUDENTS_OR_FOLDERS:
                if (to == SharePromptNavigationStep.SHARE_PROMPT) {
                    // Reads the outgoing tagging fragment before popFragment, because after the
                    // pop it may no longer be found by its tag.
                    Fragment tagStudentsOrFoldersToggleContainer = getFragmentByTag(from.getTag());
                    // The cast relies on the incoming fragment being the retained options fragment
                    // that the green check button passes in.
                    SharePromptOptionsContainerFragment sharePromptOptionsContainerFragment = (SharePromptOptionsContainerFragment) incomingFragment;
                    updateSharePromptFragmentWithTaggedStudents(
                            tagStudentsOrFoldersToggleContainer, sharePromptOptionsContainerFragment);
                    popFragment();
                }
                break;
        }
    }

    private void updateSharePromptFragmentWithTaggedStudents(
            Fragment fragment, SharePromptOptionsContainerFragment sharePromptOptionsContainerFragment) {
        ArrayList<Person> taggedStudents;
        ArrayList<Tag> taggedFolders;
        MCClass mcClass;
        ArrayList<String> taggedSkills;

        // The newer picker supplies skills directly. The older container has none, so it gets an
        // empty list that later counts as "no skills" and not as missing.
        if (fragment instanceof TagPickerContainerFragment) {
            taggedStudents = ((TagPickerContainerFragment)fragment).getTaggedStudents();
            mcClass = ((TagPickerContainerFragment)fragment).getClassObject();
            taggedFolders = ((TagPickerContainerFragment)fragment).getTaggedFolders();
            taggedSkills = ((TagPickerContainerFragment)fragment).getTaggedSkills();
        } else {
            taggedStudents = ((TagStudentsOrFoldersToggleContainer)fragment).getTaggedStudents();
            mcClass = ((TagStudentsOrFoldersToggleContainer)fragment).getClassObject();
            taggedFolders = ((TagStudentsOrFoldersToggleContainer)fragment).getTaggedFolders();
            taggedSkills = new ArrayList();
        }

        // An empty selection means the whole class. With no students picked, all of the class's
        // students, for example 25, are sent back.
        if(taggedStudents.isEmpty()){
            taggedStudents = new ArrayList<>(mcClass.students.objects);
        }
        // Only the newer picker can return null here. In that case the prompt's own skill ids
        // become the default selection.
        if (taggedSkills == null) {
            taggedSkills = new ArrayList<>(mPayload.getPrompt().getSkillIds());
        }
        sharePromptOptionsContainerFragment.updateTaggedStudentsForClass(
                mcClass, taggedStudents, taggedFolders, taggedSkills);
    }
}
