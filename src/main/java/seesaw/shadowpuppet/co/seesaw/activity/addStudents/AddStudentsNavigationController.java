/*
 * Drives the add-students flow. It picks the first screen from the current class and user, then
 * moves between steps as the step fragments report choices through the callback interfaces it
 * implements. Each move goes through initiateTransition with a new fragment for the target step.
 * handleTransition then decides whether that fragment is pushed onto the back stack or replaces
 * the screens above the root. After a back stack change, the controller supplies the centre title
 * and the right toolbar items for mCurrentStep. Its only custom toolbar button is on the
 * add-students step, and that button depends on how many students have been added.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Fragment;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationController;
import seesaw.shadowpuppet.co.seesaw.navigation.controller.NavigationStep;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class AddStudentsNavigationController extends NavigationController<AddStudentsActivity, AddStudentsNavigationController.AddStudentsNavigationStep, AddStudentsNavigationController.AddStudentsNavigationPayload>
        implements
        StudentHasEmailFragment.StudentHasEmailCallback,
        ClassCodeChoiceFragment.ClassCodeChoiceCallback,
        AddStudentsToClassFragment.AddStudentsToClassCallback,
        AddStudentsInstructionsFragment.AddStudentsInstructionsCallback {

    /***************************************************************************************************
     * AddStudentsNavigationStep
     **************************************************************************************************/

    enum AddStudentsNavigationStep implements NavigationStep {

        /**
         * START has no tag and no fragment. It is the step the controller begins in, before any
         * fragment is shown.
         */
        START(null, null),
        HAS_EMAIL("FRAGMENT_HAS_EMAIL_STUDENTS", StudentHasEmailFragment.class),
        CLASS_CODE_CHOICE("FRAGMENT_CLASS_CODE_CHOICE", ClassCodeChoiceFragment.class),

        EMAIL_INSTRUCTIONS("FRAGMENT_EMAIL_INSTRUCTIONS", EmailStudentInstructionsFragment.class),
        ADD_STUDENTS_TO_CLASS("FRAGMENT_ADD_STUDENTS_TO_CLASS", AddStudentsToClassFragment.class),
        CLASS_CODE_INSTRUCTIONS("FRAGMENT_CLASS_CODE_INSTRUCTIONS", ClassCodeStudentInstructionsFragment.class);

        /**
         * The tag identifies a step's fragment. getAddStudentsToClassFragment finds its fragment
         * by this tag, so the tags must stay distinct.
         */
        private String mTag;
        private Class mFragmentClass;

        AddStudentsNavigationStep(String tag, Class fragmentClass) {
            mTag = tag;
            mFragmentClass = fragmentClass;
        }

        @Override
        public String getTag() {
            return mTag;
        }

        @Override
        public Class getFragmentClass() {
            return mFragmentClass;
        }
    }

    /***************************************************************************************************
     * AddStudentsNavigationPayload
     **************************************************************************************************/

    public static class AddStudentsNavigationPayload {
        // No-op, we don't pass anything back
    }

    /***************************************************************************************************
     * AddStudentsNavigationController
     **************************************************************************************************/

    public AddStudentsNavigationController() {
        // The first transition always starts from START, so the START branch of handleTransition
        // decides how the first screen is added.
        mCurrentStep = AddStudentsNavigationStep.START;
    }


    /***************************************************************************************************
     * Instance methods
     **************************************************************************************************/

    private void updateAddStudentsRightToolbarItemWithStudentsCount(int addedStudentsCount) {
        // With no students added yet, the right button is a Skip text button that jumps to the
        // class code instructions. With one or more, it becomes a green check that asks the
        // add-students fragment to move on. Example: a count of 0 gives Skip, and a count of 2
        // gives the check.
        if (addedStudentsCount == 0) {
            mActivity.setTextOnlyToolbarRightButton(mActivity.getString(R.string.skip), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initiateTransition(AddStudentsNavigationStep.CLASS_CODE_INSTRUCTIONS, ClassCodeStudentInstructionsFragment.newInstance(AddStudentsNavigationController.this));
                }
            });

        } else {
            mActivity.setGreenCheckToolbarRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is looked up by its step tag when the check is tapped, so it
                    // must still be held by the fragment manager at that moment.
                    getAddStudentsToClassFragment().handleGoToNextFragmentInitiated();
                }
            });

        }
    }

    @Override
    protected void handleTransition(AddStudentsNavigationStep fromStep, AddStudentsNavigationStep toStep, Fragment fragment) {
        // Only the from and to pairs listed here add the fragment; any other pair falls through
        // with no push or replace. Pushing keeps the previous screen for Back. popToRootAndReplace
        // clears the screens above the root first, so moving from HAS_EMAIL to EMAIL_INSTRUCTIONS
        // leaves no way back to the has-email question.
        switch (fromStep) {
            case START:
                if (toStep == AddStudentsNavigationStep.HAS_EMAIL) {
                    // Push on top of the start step
                    pushFragment(fragment, fromStep, toStep);

                } else if (toStep == AddStudentsNavigationStep.EMAIL_INSTRUCTIONS) {
                    // Push on top of the start step
                    pushFragment(fragment, fromStep, toStep);

                } else if (toStep == AddStudentsNavigationStep.ADD_STUDENTS_TO_CLASS) {
                    pushFragment(fragment, fromStep, toStep);

                } else if (toStep == AddStudentsNavigationStep.CLASS_CODE_INSTRUCTIONS) {
                    pushFragment(fragment, fromStep, toStep);
                }

                break;

            case HAS_EMAIL:
                if (toStep == AddStudentsNavigationStep.CLASS_CODE_CHOICE) {
                    pushFragment(fragment, fromStep, toStep);

                } else if (toStep == AddStudentsNavigationStep.EMAIL_INSTRUCTIONS) {
                    // Do not keep the current fragment in the back stack
                    popToRootAndReplace(fragment, fromStep, toStep);
                }

                break;

            case CLASS_CODE_CHOICE:
                if (toStep == AddStudentsNavigationStep.ADD_STUDENTS_TO_CLASS) {
                    pushFragment(fragment, fromStep, toStep);
                }

                break;

            case ADD_STUDENTS_TO_CLASS:
                if (toStep == AddStudentsNavigationStep.CLASS_CODE_INSTRUCTIONS) {
                    // Do not keep the current fragment in the back stack
                    popToRootAndReplace(fragment, fromStep, toStep);
                }

                break;

            case EMAIL_INSTRUCTIONS:
                if (toStep == AddStudentsNavigationStep.CLASS_CODE_INSTRUCTIONS) {
                    // Do not keep the current fragment in the back stack
                    popToRootAndReplace(fragment, fromStep, toStep);
                }

                break;
            case CLASS_CODE_INSTRUCTIONS:
                if (toStep == AddStudentsNavigationStep.EMAIL_INSTRUCTIONS) {
                    // Do not keep the current fragment in the back stack
                    popToRootAndReplace(fragment, fromStep, toStep);
                }
                break;
        }
    }

    @Override
    protected String getCenterTitleAfterBackStackChange() {
        String centerTitle = null;
        // Steps that gather students share the add-students title. The two instruction steps use
        // the sign-in title. Any step not listed returns null.
        switch (mCurrentStep) {
            case START:
            case HAS_EMAIL:
            case CLASS_CODE_CHOICE:
            case ADD_STUDENTS_TO_CLASS:
                centerTitle = mActivity.getString(R.string.activity_dialog_title_add_students_to_class);
                break;

            case EMAIL_INSTRUCTIONS:
            case CLASS_CODE_INSTRUCTIONS:
                centerTitle = mActivity.getString(R.string.activity_dialog_title_get_students_sign_in);
                break;
        }
        return centerTitle;
    }

    @Override
    protected void updateRightToolbarItemsAfterBackStackChange() {
        // Returning to ADD_STUDENTS_TO_CLASS through the back stack always resets the right button
        // with a count of 0, so it shows Skip whatever was added before. Later count changes from
        // the fragment replace it through didChangeAddedStudentsCount. Every other step leaves the
        // right button untouched here.
        switch (mCurrentStep) {
            case ADD_STUDENTS_TO_CLASS: {
                updateAddStudentsRightToolbarItemWithStudentsCount(0);
                break;
            }
        }
    }

    private AddStudentsToClassFragment getAddStudentsToClassFragment() {
        return (AddStudentsToClassFragment) getFragmentByTag(AddStudentsNavigationStep.ADD_STUDENTS_TO_CLASS.getTag());
    }

    /**
     * Modifies the logic of generic start to account for the initial state of org_admins.
     * They are presented with the email instructions or the class code instructions, depending on the class sign in mode.
     */
    private void handleOrgAdminInitialTransition(MCClass.SignInMode classSignInMode) {
        // Only GOOGLE_OR_EMAIL leads to the email instructions. Every other mode, including
        // CLASS_CODE and SINGLE_STUDENT, gets the class code instructions.
        if (classSignInMode == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            initiateTransitionToEmailInstructionsStep();

        } else {
            initiateTransitionToClassCodeInstructionsStep();

        }
    }

    private void initiateTransitionToEmailInstructionsStep() {
        // Each helper in this group builds a new fragment for its step and passes this controller,
        // so the fragment can report back through the interfaces above.
        initiateTransition(AddStudentsNavigationStep.EMAIL_INSTRUCTIONS, EmailStudentInstructionsFragment.newInstance(this));
    }

    private void initiateTransitionToAddStudentsStep() {
        initiateTransition(AddStudentsNavigationStep.ADD_STUDENTS_TO_CLASS, AddStudentsToClassFragment.newInstance(this));
    }

    private void initiateTransitionToClassCodeInstructionsStep() {
        initiateTransition(AddStudentsNavigationStep.CLASS_CODE_INSTRUCTIONS, ClassCodeStudentInstructionsFragment.newInstance(this));
    }

    private void initiateTransitionToClassCodeChoiceStep() {
        initiateTransition(AddStudentsNavigationStep.CLASS_CODE_CHOICE, ClassCodeChoiceFragment.newInstance(this));
    }

    private void initiateTransitionToHasEmailStep() {
        initiateTransition(AddStudentsNavigationStep.HAS_EMAIL, StudentHasEmailFragment.newInstance(this));
    }

    /***************************************************************************************************
     * Interface Methods
     **************************************************************************************************/

    @Override
    public void start() {
        // The student count and sign-in mode are read once from the Session's current class, and
        // all the start branches below use them.
        MCClass classObject = Session.getInstance().getClassObject();
        int studentCount = classObject.getNumStudents(false);
        MCClass.SignInMode signInMode = classObject.getSignInMode();

        // Organization members skip the student-count checks and go straight to the instructions
        // chosen by sign-in mode.
        if (Session.getInstance().getPerson().isInOrganization()) {
            handleOrgAdminInitialTransition(signInMode);
            return;
        }

        // The checks run in order. An empty class is asked whether students have email. Otherwise
        // email mode goes to the email instructions, and only after that does the student count
        // decide.
        if (studentCount == 0) {
            // The current class has no students yet, so initiate the step where we endeavor to get information from teacher
            initiateTransitionToHasEmailStep();

        } else if (signInMode == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            // Email sign in mode is selected, go show them the email step.
            initiateTransitionToEmailInstructionsStep();

        } else {
            // With only a few students, keep adding students; otherwise show the class code instructions.
            if (studentCount <= 5) {
                // Example: a class-code class with 5 students lands here, while a class with 6
                // goes to the class code instructions below.
                initiateTransitionToAddStudentsStep();

            } else {
                initiateTransitionToClassCodeInstructionsStep();
            }
        }
    }

    @Override
    public void didSelectHasNoEmail() {
        // When students lack email, the flow next asks how devices are used, through the class
        // code choice screen.
        initiateTransitionToClassCodeChoiceStep();
    }

    @Override
    public void didSelectHasEmail() {
        initiateTransitionToEmailInstructionsStep();
    }

    @Override
    public void didSelectOneToOneDevices() {
        // Both device choices lead to the same add-students step; the controller does not record
        // which one was picked.
        initiateTransitionToAddStudentsStep();
    }

    @Override
    public void didSelectSharedDevices() {
        initiateTransitionToAddStudentsStep();
    }

    @Override
    public void didChangeAddedStudentsCount(int studentsAddedCount) {
        // The count comes from the add-students fragment and decides between the Skip and green
        // check buttons.
        updateAddStudentsRightToolbarItemWithStudentsCount(studentsAddedCount);
    }

    @Override
    public void didChangeInstructionWithSignInMode(MCClass.SignInMode newSignInMode) {
        // CLASS_CODE and SINGLE_STUDENT both map to the class code instructions, and
        // GOOGLE_OR_EMAIL maps to the email instructions. For a switch between the two instruction
        // steps, handleTransition replaces the current screen instead of stacking a new one.
        switch (newSignInMode) {
            case CLASS_CODE:
            case SINGLE_STUDENT:
                initiateTransitionToClassCodeInstructionsStep();
                break;
            case GOOGLE_OR_EMAIL:
                initiateTransitionToEmailInstructionsStep();
                break;
        }
    }

    @Override
    public void didSelectNext() {
        // Moves on to the class code instructions. From ADD_STUDENTS_TO_CLASS, handleTransition
        // replaces rather than pushes, so the student entry screen is not kept on the back stack.
        initiateTransitionToClassCodeInstructionsStep();
    }
}
