/*
 * Lets a user choose grade levels, subjects and schools or districts for a prompt, then
 * contribute, update or withdraw it; subclasses supply the texts, the submission state and the
 * presenter. onCreate reads the arguments built by createArgs, or restores the selections from
 * saved state. onCreateView binds the views and gives each field a checkable dialog whose Done tap
 * replaces that selection. refreshLayout sets the submit button from getSubmissionState. A tap
 * calls the presenter, and its callbacks store the returned prompt and pass success on to the
 * hosting share activity, or else to the stored callback.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.OrgOrDistrictCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.SubjectCheckableObject;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;

/**
 * Inside this class body the simple name PublishPromptPresenterCallback means the nested
 * Serializable interface declared at the end, not the four-method presenter callback implemented
 * here.
 */
abstract public class PublishPromptFragment extends Fragment implements CheckableListDialog.CheckableDialogCallback, PublishPromptPresenter.PublishPromptPresenterCallback {

    /**
     * Argument keys, written by createArgs and read back in onCreate.
     */
    private static final String REQUEST_KEY_PUBLISH_PROMPT_SUBJECTS_LIST = "REQUEST_KEY_PUBLISH_PROMPT_SUBJECTS_LIST";
    private static final String REQUEST_KEY_ORGS_AND_DISTRICTS = "REQUEST_KEY_ORGS_AND_DISTRICTS";
    private static final String REQUEST_KEY_PROMPT_TO_PUBLISH = "REQUEST_KEY_PROMPT_TO_PUBLISH";
    private static final String REQUEST_KEY_PUBLISH_CALLBACK = "REQUEST_KEY_PUBLISH_CALLBACK";

    /**
     * Instance-state keys, written in onSaveInstanceState and read in onCreate when the fragment
     * is recreated.
     */
    private static final String SAVED_KEY_PROMPT_TO_PUBLISH = "SAVED_KEY_PROMPT_TO_PUBLISH";
    private static final String SAVED_KEY_SELECTED_GRADES = "SAVED_KEY_SELECTED_GRADES";
    private static final String SAVED_KEY_SELECTED_SUBJECTS = "SAVED_KEY_SELECTED_SUBJECTS";
    private static final String SAVED_KEY_SUBMISSION_STATUS = "SAVED_KEY_SUBMISSION_STATUS";
    private static final String SAVED_KEY_SELECTED_ORGS_AND_DISTRICTS = "SAVED_KEY_SELECTED_ORGS_AND_DISTRICTS";

    protected Prompt mPrompt;
    protected List<String> mSelectedGrades;
    protected List<Subject> mSelectedSubjects;
    protected List<OrgOrDistrictAPIObject> mSelectedSchoolsAndDistricts;
    /**
     * Full subject catalogue from the arguments, offered in the subjects dialog; mSelectedSubjects
     * holds the checked subset.
     */
    private List<Subject> mSubjectsList;
    /**
     * Full school and district list from the arguments; null when createArgs was given null,
     * because the key is then never written.
     */
    protected List<OrgOrDistrictAPIObject> mSchoolAndDistrictList;
    private String mSubmissionStatus;
    /**
     * Non-null only while a publish or removal request is pending, between showLoadingDialog and
     * dismissLoadingDialog.
     */
    private MaterialDialog mLoadingDialog;
    private CheckableListDialog mGradesDialog;
    private CheckableListDialog mSubjectsDialog;
    private CheckableListDialog mSchoolDistrictDialog;
    private TextView mStatusTextView;
    private TextView mGradesTextView;
    private TextView mSubjectsTextView;
    private TextView mSchoolDistrictTextView;
    private Button mSubmitButton;
    private View mGradesContainerView;
    private View mSubjectsContainerView;
    private View mSchoolDistrictContainerView;
    /**
     * Restored from the arguments in both onCreate branches, since the arguments survive
     * recreation; it must be Serializable to fit in the Bundle.
     */
    private PublishPromptPresenterCallback mCallback;

    /**
     * The org list is copied into an ArrayList so it can be stored as Serializable. It is written
     * only when non-null, so a null here reaches onCreate as a missing key, which reads back as
     * null.
     */
    protected static Bundle createArgs(APIObjectList<Subject> subjects, List<OrgOrDistrictAPIObject> orgsAndDistricts,
                                       Prompt prompt, PublishPromptPresenterCallback callback) {
        final Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_PUBLISH_PROMPT_SUBJECTS_LIST, subjects);
        args.putSerializable(REQUEST_KEY_PROMPT_TO_PUBLISH, prompt);
        args.putSerializable(REQUEST_KEY_PUBLISH_CALLBACK, callback);
        if (orgsAndDistricts != null) {
            args.putSerializable(REQUEST_KEY_ORGS_AND_DISTRICTS, new ArrayList<>(orgsAndDistricts));
        }
        return args;
    }

    /**
     * Single-row taps are ignored; selections are only taken when the dialog's right button
     * confirms the whole list.
     */
    @Override
    //  CheckableDialogCallback

    public void didTapCheckableDialogItem(CheckableRowObject checkableRowObject) {

    }

    /**
     * The three dialogs share this callback, so the list type is told apart by the class of its
     * first row. For example, rows of SubjectCheckableObject replace mSelectedSubjects with the
     * checked ones and redraw only the subjects label.
     */
    @Override

    public void didTapCheckableDialogRightButton(List<CheckableRowObject> checkableRowObjectList) {

        // An empty or null list changes no selection, but refreshLayout below still runs.
        if (checkableRowObjectList != null && !checkableRowObjectList.isEmpty()) {
            //  determine list type
            CheckableRowObject checkableRowObject = checkableRowObjectList.get(0);

            if (checkableRowObject instanceof GradeLevelCheckableObject) {
                //  grade levels dialog done
                mSelectedGrades = PromptsUtils.getCheckedGradeLevels(checkableRowObjectList);

                updateGradeLevelsTextView();
            } else if (checkableRowObject instanceof SubjectCheckableObject) {
                //  subjects dialog done
                mSelectedSubjects = PromptsUtils.getCheckedSubjects(checkableRowObjectList);

                updateSubjectsTextView();
            } else if (checkableRowObject instanceof OrgOrDistrictCheckableObject) {
                mSelectedSchoolsAndDistricts =
                        PromptsUtils.getCheckedOrgsAndDistricts(checkableRowObjectList);

                updateSchoolsAndDistrictsTextView();
            }
        }

        // Runs after every confirm so the button can follow a submission state that subclasses may
        // base on the new selection.
        refreshLayout();
    }

    /**
     * Closes the spinner first so the alert is not hidden behind it; the title and message come
     * from the network error.
     */
    protected void handlePromptSubmissionDidFail(NetworkAdaptor.Error error) {

        dismissLoadingDialog();

        DialogUtils.showAlert(this.getActivity(), error.getErrorTitle(), error.getErrorMessage());
    }

    /**
     * Stores the prompt returned by the server, so the submission state and status text are
     * recomputed from its new status.
     */
    protected void handlePromptSubmissionDidSucceed(Prompt prompt) {

        dismissLoadingDialog();

        mPrompt = prompt;

        refreshLayout();

        updateStatusTextView();
    }

    private void dismissLoadingDialog() {

        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();

            // Cleared so the next showLoadingDialog creates a fresh dialog instead of reusing the
            // dismissed one.
            mLoadingDialog = null;
        }
    }

    /**
     * Compares the current selections with the prompt's stored ones as sets, so order and
     * duplicates are ignored. The two later flags are true when their sets differ, so the result
     * is true if any of the three selections differs. For example, grades [1, 2] against stored
     * [2, 1] count as unchanged.
     */
    protected boolean isDiffedFromOriginalPrompt() {
        final Set<Subject> subjectSet = new HashSet<>(mSelectedSubjects);
        final List<Subject> originalSubjects = mPrompt.getSubjectObjects();
        // A prompt with no subjects is compared as an empty set rather than passing null to
        // HashSet.
        final Set<Subject> originalSubjectsSet = new HashSet<>(originalSubjects == null ? new ArrayList<Subject>() : originalSubjects);

        final Set<String> gradeLevelsSet = new HashSet<>(mSelectedGrades);
        final Set<String> originalGradeLevelsSet = new HashSet<>(mPrompt.gradeLevels);

        boolean subjectsEqual = subjectSet.equals(originalSubjectsSet);
        boolean gradeLevelsEqual = !gradeLevelsSet.equals(originalGradeLevelsSet);
        boolean orgOrDistrictSetsEqual = !new HashSet<>(mSelectedSchoolsAndDistricts)
                .equals(new HashSet<>(mPrompt.getOrgsAndDistricts(mSchoolAndDistrictList)));

        return !subjectsEqual || gradeLevelsEqual || orgOrDistrictSetsEqual;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  get all prompt subjects list
        Bundle bundle = getArguments();

        // Unchecked cast; the subjects argument must be present, since its objects list is read at
        // once.
        final APIObjectList<Subject> subjects = (APIObjectList<Subject>) bundle.getSerializable(REQUEST_KEY_PUBLISH_PROMPT_SUBJECTS_LIST);
        mSubjectsList = subjects.objects;
        mSchoolAndDistrictList = (ArrayList<OrgOrDistrictAPIObject>) bundle.getSerializable(REQUEST_KEY_ORGS_AND_DISTRICTS);

        //  get prompt to publish
        if (savedInstanceState == null) {
            //  get prompt
            mPrompt = (Prompt) bundle.getSerializable(REQUEST_KEY_PROMPT_TO_PUBLISH);

            //  get grades
            mSelectedGrades = mPrompt.getSortedGradeLevels();

            //  get subjects
            mSelectedSubjects = mPrompt.getSubjectObjects();
            // Keeps the subject selection non-null so the set comparison and the label update can
            // work on it directly.
            if (mSelectedSubjects == null) {
                mSelectedSubjects = new ArrayList<>();
            }

            //  get submission status
            mSubmissionStatus = mPrompt.communitySubmissionStatus;

            //  set callback
            mCallback = (PublishPromptPresenterCallback) bundle.getSerializable(REQUEST_KEY_PUBLISH_CALLBACK);
        } else {
            //  prompt already saved
            mPrompt = (Prompt) savedInstanceState.getSerializable(SAVED_KEY_PROMPT_TO_PUBLISH);

            //  set grades
            mSelectedGrades = (List<String>) savedInstanceState.getSerializable(SAVED_KEY_SELECTED_GRADES);

            //  set subjects
            mSelectedSubjects = (List<Subject>) savedInstanceState.getSerializable(SAVED_KEY_SELECTED_SUBJECTS);

            // set districts
            mSelectedSchoolsAndDistricts = (List<OrgOrDistrictAPIObject>) savedInstanceState.
                    getSerializable(SAVED_KEY_SELECTED_ORGS_AND_DISTRICTS);

            //  set submission status
            mSubmissionStatus = (String) savedInstanceState.getSerializable(SAVED_KEY_SUBMISSION_STATUS);

            //  set callback
            mCallback = (PublishPromptPresenterCallback) bundle.getSerializable(REQUEST_KEY_PUBLISH_CALLBACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_publish_prompt, container, false);

        final TextView subtitleTextView = rootView.findViewById(R.id.publish_prompt_subtitle);
        final TextView disclaimerTextView = rootView.findViewById(R.id.publish_prompt_disclaimer_text);

        mGradesContainerView = rootView.findViewById(R.id.publish_prompt_grades_container);
        mSubjectsContainerView = rootView.findViewById(R.id.publish_prompt_subjects_container);
        mSchoolDistrictContainerView = rootView.findViewById(R.id.publish_prompt_schools_districts_container);
        mGradesTextView = rootView.findViewById(R.id.publish_prompt_grades);
        mSubjectsTextView = rootView.findViewById(R.id.publish_prompt_subjects);
        mSchoolDistrictTextView = rootView.findViewById(R.id.publish_prompt_schools_and_districts);
        mStatusTextView = rootView.findViewById(R.id.publish_prompt_status);
        mSubmitButton = rootView.findViewById(R.id.publish_prompt_submit_button);

        mSubmitButton.setVisibility(View.VISIBLE);

        subtitleTextView.setText(getSubtitleText());

        // LinkMovementMethod makes links in the HTML disclaimer respond to taps; without it they
        // render but do nothing.
        disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimerTextView.setText(Html.fromHtml(getDisclaimerText()));

        // Labels and the button are filled only after every view field above is bound, because
        // each of these methods writes to those fields.
        updateSubjectsTextView();
        updateGradeLevelsTextView();
        updateSchoolsAndDistrictsTextView();
        updateStatusTextView();
        refreshLayout();

        //  grades view click
        mGradesContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  show grades
                mGradesDialog = new CheckableListDialog(getActivity(),
                        PublishPromptFragment.this, GradeLevelCheckableObject.getGradeLevelsAsCheckboxObjects(mSelectedGrades));
                // Each tap builds a new dialog from the current selection, so rows open
                // pre-checked to match what was last confirmed.
                mGradesDialog.setTitle(R.string.dialog_grade_levels);
                mGradesDialog.show();
            }
        });

        //  subjects view click
        mSubjectsContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  show subjects
                mSubjectsDialog = new CheckableListDialog(getActivity(),
                        PublishPromptFragment.this, SubjectCheckableObject.getSubjectsAsCheckboxObjects(mSubjectsList,
                        mSelectedSubjects));
                mSubjectsDialog.setTitle(getString(R.string.subjects_dialog_title));
                mSubjectsDialog.show();
            }
        });

        // The dialog is checked against mSelectedSchoolsAndDistricts and lists every entry of
        // mSchoolAndDistrictList.
        mSchoolDistrictContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSchoolDistrictDialog = new CheckableListDialog(getActivity(),
                        PublishPromptFragment.this, OrgOrDistrictCheckableObject.getOrgsAndDistrictsAsCheckboxObjects(
                        mSchoolAndDistrictList, mSelectedSchoolsAndDistricts));
                // The loop stops at the first district. If any entry is a district the title names
                // schools and districts, otherwise schools only; for example, three schools and no
                // district give the schools-only title.
                boolean hasDistricts = false;
                for (OrgOrDistrictAPIObject org : mSchoolAndDistrictList) {
                    if (org.isDistrict()) {
                        hasDistricts = true;
                        break;
                    }
                }

                mSchoolDistrictDialog.setTitle(getString(hasDistricts ? R.string.schools_and_districts_dialog_title : R.string.schools_dialog_title));

                mSchoolDistrictDialog.show();
            }
        });

        return rootView;
    }

    /**
     * The presenter gets its teardown call before the fragment's own onDestroy.
     */
    @Override
    public void onDestroy() {
        getPublishPresenter().onDestroy();

        super.onDestroy();
    }

    /**
     * The casts require each selection list to be an ArrayList; other List types would throw
     * ClassCastException here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putSerializable(SAVED_KEY_PROMPT_TO_PUBLISH, mPrompt);
        savedInstanceState.putSerializable(SAVED_KEY_SELECTED_GRADES, (ArrayList<String>) mSelectedGrades);
        savedInstanceState.putSerializable(SAVED_KEY_SELECTED_SUBJECTS, (ArrayList<Subject>) mSelectedSubjects);
        savedInstanceState.putSerializable(SAVED_KEY_SUBMISSION_STATUS, mSubmissionStatus);
        savedInstanceState.putSerializable(SAVED_KEY_SELECTED_ORGS_AND_DISTRICTS,
                (ArrayList<OrgOrDistrictAPIObject>) mSelectedSchoolsAndDistricts);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    //  PublishPromptPresenterCallback
    public void promptPublishDidFail(NetworkAdaptor.Error error) {

        handlePromptSubmissionDidFail(error);
    }

    /**
     * The shared success handling runs first, so the button and status already show the new prompt
     * before the host is told.
     */
    @Override
    public void promptPublishDidSucceed(String successTitle, String successMessage, Prompt prompt) {

        //  dismiss dialog, update layout
        handlePromptSubmissionDidSucceed(prompt);

        final Activity activity = getActivity();

        // A hosting share activity takes priority; the stored callback is used only under another
        // host and only when it was supplied.
        if (activity instanceof SharePromptToSeesawLibraryActivity) {

            final SharePromptToSeesawLibraryActivity sharePromptActivity = (SharePromptToSeesawLibraryActivity) activity;

            sharePromptActivity.promptPublishDidSucceed(successTitle, successMessage, prompt);
        } else {
            //  forward callback
            if (mCallback != null) {
                mCallback.promptPublishDidSucceed(successTitle, successMessage, prompt);
            }
        }
    }

    @Override
    public void promptRemovalDidFail(NetworkAdaptor.Error error) {
        handlePromptSubmissionDidFail(error);
    }

    /**
     * Mirrors promptPublishDidSucceed for withdrawals, with the same priority of share activity
     * over stored callback.
     */
    @Override
    public void promptRemovalDidSucceed(Prompt prompt) {
        handlePromptSubmissionDidSucceed(prompt);

        final Activity activity = getActivity();

        if (activity instanceof SharePromptToSeesawLibraryActivity) {

            final SharePromptToSeesawLibraryActivity sharePromptActivity = (SharePromptToSeesawLibraryActivity) activity;

            sharePromptActivity.promptRemovalDidSucceed(prompt);
        } else {
            //  forward callback
            if (mCallback != null) {
                mCallback.promptRemovalDidSucceed(prompt);
            }
        }
    }

    /**
     * Only the button changes: its label, background and action are picked from the subclass's
     * state. REMOVE gives a red button that withdraws; CONTRIBUTE and UPDATE both give a blue one
     * that publishes.
     */
    protected void refreshLayout() {

        final SubmissionState submissionState = getSubmissionState();

        switch (submissionState) {
            case CONTRIBUTE:
                //  set Submit, blue button
                setSubmitButtonConfigurationContribute();
                break;
            case REMOVE:
                //  set Remove, red button
                setSubmitButtonConfigurationRemove();
                break;
            case UPDATE:
                //  set Update, blue button
                setSubmitButtonConfigurationUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Exposed so subclasses can lock the grades picker, for example depending on the submission
     * state.
     */
    protected void setGradesContainerEnabled(boolean enabled) {

        mGradesContainerView.setEnabled(enabled);
    }

    protected void setSubjectsContainerEnabled(boolean enabled) {

        mSubjectsContainerView.setEnabled(enabled);
    }

    private static int getSubmitButtonBackgroundContributeDrawableId() {

        return R.drawable.blue_button_rounded_background;
    }

    private static int getSubmitButtonBackgroundRemoveDrawableId() {

        return R.drawable.red_button_rounded_background;
    }

    /**
     * Contribute and Update differ only in label text; both publish with the current selections.
     */
    private void setSubmitButtonConfigurationContribute() {

        setSubmitButtonConfigurationWithParams(getContributeButtonText(), getSubmitButtonBackgroundContributeDrawableId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPromptForPublishing();
            }
        });
    }

    private void setSubmitButtonConfigurationRemove() {

        setSubmitButtonConfigurationWithParams(getRemoveButtonText(), getSubmitButtonBackgroundRemoveDrawableId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPromptForRemoval();
            }
        });
    }

    private void setSubmitButtonConfigurationUpdate() {

        setSubmitButtonConfigurationWithParams(getUpdateButtonText(), getSubmitButtonBackgroundContributeDrawableId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitPromptForPublishing();
            }
        });
    }

    /**
     * Replaces the button's previous listener, so the button only ever runs the action of the last
     * configuration set.
     */
    private void setSubmitButtonConfigurationWithParams(String buttonText, int backgroundResourceId, View.OnClickListener onClickListener) {

        mSubmitButton.setText(buttonText);
        mSubmitButton.setBackground(ContextCompat.getDrawable(getActivity(), backgroundResourceId));
        mSubmitButton.setOnClickListener(onClickListener);
    }

    /**
     * The null check stops repeated taps from stacking several spinners; dismissLoadingDialog
     * resets the field.
     */
    private void showLoadingDialog() {

        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
        }
    }

    protected void submitPromptForPublishing() {

        showLoadingDialog();

        final String promptId = mPrompt.promptId;
        // This overload passes null for both org and district id lists.
        getPublishPresenter().submitPromptForPublishing(promptId, mSelectedGrades, mSelectedSubjects, null, null);
    }

    /**
     * Sends explicit org and district ids along with the current grades and subjects for the same
     * prompt.
     */
    protected void submitPromptForPublishing(List<String> orgIds, List<String> districtIds) {

        final String promptId = mPrompt.promptId;

        getPublishPresenter().submitPromptForPublishing(promptId, mSelectedGrades, mSelectedSubjects, orgIds, districtIds);
    }

    /**
     * Only the prompt id is needed to withdraw it; the selections are not sent.
     */
    protected void submitPromptForRemoval() {

        showLoadingDialog();

        final String promptId = mPrompt.promptId;

        getPublishPresenter().removePromptSubmissionForPublishing(promptId);
    }

    private void updateGradeLevelsTextView() {

        final Resources resources = getResources();

        // An empty selection shows the "choose" hint in the blue action color; a non-empty one
        // shows the comma-joined grades in gray.
        if (mSelectedGrades == null || mSelectedGrades.isEmpty()) {
            mGradesTextView.setText(R.string.share_prompt_publish_choose);

            //  blue color
            mGradesTextView.setTextColor(resources.getColor(R.color.blue_button_color));
        } else {
            mGradesTextView.setText(StringUtils.getConcatenatedStringFromStrings(mSelectedGrades, ", "));

            //  gray color
            mGradesTextView.setTextColor(resources.getColor(R.color.text_gray));
        }
    }

    private void updateSubjectsTextView() {

        final Resources resources = getResources();

        // Same blue-hint or gray-value rule as the grades label, with display strings built from
        // the Subject objects.
        if (mSelectedSubjects == null || mSelectedSubjects.isEmpty()) {
            mSubjectsTextView.setText(R.string.share_prompt_publish_choose);

            //  blue color
            mSubjectsTextView.setTextColor(resources.getColor(R.color.blue_button_color));
        } else {
            mSubjectsTextView.setText(Prompt.getSubjectDisplayStringsFromSubjects(mSelectedSubjects));

            //  gray color
            mSubjectsTextView.setTextColor(resources.getColor(R.color.text_gray));
        }
    }

    private void updateSchoolsAndDistrictsTextView() {
        final Resources resources = getResources();

        // Null is expected here on a first launch, since onCreate restores this selection only
        // from saved state; it shows the blue hint.
        if (mSelectedSchoolsAndDistricts == null || mSelectedSchoolsAndDistricts.isEmpty()) {
            mSchoolDistrictTextView.setText(R.string.share_prompt_publish_choose);

            //  blue color
            mSchoolDistrictTextView.setTextColor(resources.getColor(R.color.blue_button_color));

        } else {
            mSchoolDistrictTextView.
                    setText(Prompt.getSchoolsAndDistrictsDisplayStrings(mSelectedSchoolsAndDistricts));

            mSchoolDistrictTextView.setTextColor(resources.getColor(R.color.text_gray));
        }

    }

    private void updateStatusTextView() {

        // The text comes from the subclass, so it is redrawn here after a successful request
        // changes mPrompt.
        mStatusTextView.setText(getStatusText());
    }

    /**
     * Subclass hooks: texts for the screen and the button, the presenter that does the requests,
     * and the state that drives refreshLayout.
     */
    abstract protected String getStatusText();

    abstract protected String getSubtitleText();

    abstract protected String getDisclaimerText();

    abstract protected String getContributeButtonText();

    abstract protected String getRemoveButtonText();

    abstract protected String getUpdateButtonText();

    abstract protected PublishPromptPresenter getPublishPresenter();

    abstract protected SubmissionState getSubmissionState();

    /**
     * Drives the submit button: CONTRIBUTE and UPDATE publish, REMOVE withdraws.
     */
    protected enum SubmissionState {
        CONTRIBUTE,
        REMOVE,
        UPDATE
    }

    //  Interfaces
    public interface PublishPromptPresenterCallback extends Serializable {

        /**
         * Success-only callback that is passed in through the arguments; failures are handled
         * inside the fragment with an alert.
         */
        void promptPublishDidSucceed(String successTitle, String successMessage, Prompt prompt);

        void promptRemovalDidSucceed(Prompt prompt);
    }
}
