/*
 * Hosts two share panes behind a left/right toggle: the left pane shares a prompt to the teacher's
 * own classes, and the right pane covers other teachers, libraries, social media, links and embed
 * codes. newInstance packs the prompt, its library info and a serializable callback into the
 * arguments, and onCreateView unpacks them into fields. createLeftFragment and createRightFragment
 * then hand the prompt to the child panes, with this container as their callback. Each child event
 * is relayed one-to-one to the outer SharePromptClassesTeachersCallback, so the children never
 * reach the host directly.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

/**
 * Container fragment with a toggle between sharing a {@link Prompt} to {@link MCClass}/{@link seesaw.shadowpuppet.co.seesaw.model.Person}/{@link Tag}
 * and sharing it to other teachers, social media, or getting the embed code or link.
 */
public class SharePromptOptionsContainerFragment extends ToggleContainerFragment<SharePromptClassesFragment, SharePromptToPublicFragment>
        implements SharePromptClassesFragment.SharePromptClassesCallback, SharePromptToPublicFragment.SharePromptTeachersCallback {

    /**
     * Argument keys used only between newInstance and onCreateView; they match the strings
     * SharePromptToPublicFragment uses, but each fragment has its own Bundle.
     */
    private static final String REQUEST_KEY_PROMPT_TO_SHARE = "REQUEST_KEY_PROMPT_TO_SHARE";
    private static final String REQUEST_KEY_PROMPT_LIBRARY_INFO = "REQUEST_KEY_PROMPT_LIBRARY_INFO";
    private static final String REQUEST_KEY_SHARE_PROMPT_CALLBACK = "REQUEST_KEY_SHARE_PROMPT_CALLBACK";

    /**
     * Outer receiver of every relayed event; it stays null until onCreateView has read the
     * arguments, so the relay methods depend on the view having been created.
     */
    private SharePromptClassesTeachersCallback mCallback;

    private Prompt mPrompt;
    private PromptLibraryInfoResponse mPromptLibraryInfo;

    /**
     * The callback has to be Serializable because it goes into the argument Bundle with the prompt
     * and library info; no field is set until onCreateView.
     */
    public static SharePromptOptionsContainerFragment newInstance(Prompt promptToSubmit, PromptLibraryInfoResponse promptLibraryInfo, SharePromptClassesTeachersCallback callback) {

        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_PROMPT_TO_SHARE, promptToSubmit);
        args.putSerializable(REQUEST_KEY_PROMPT_LIBRARY_INFO, promptLibraryInfo);
        args.putSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK, callback);
        SharePromptOptionsContainerFragment fragment = new SharePromptOptionsContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //region - Implementation of SharePromptToPublicFragment.SharePromptTeachersCallback

    @Override
    public void didPreparePromptForOrgAndDistrictLibrarySubmission(APIObjectList<Subject> subjects, List<OrgOrDistrictAPIObject> orgOrDistricts, Prompt prompt) {
        // Forwards to the outer callback's OrgOrDistrict method, passing the subjects,
        // org/district list and prompt unchanged.
        mCallback.didPreparePromptForOrgOrDistrictLibrarySubmission(subjects, orgOrDistricts, prompt);
    }

    @Override
    public void didPreparePromptForSeesawLibrarySubmission(APIObjectList<Subject> subjects, Prompt prompt) {
        mCallback.didPreparePromptForSeesawLibrarySubmission(subjects, prompt);
    }

    //endregion

    //region - Implementation of SharePromptClassesFragment.SharePromptClassesCallback

    @Override
    public void didSelectTagStudentsForClass(MCClass jClass, ArrayList<Person> students, ArrayList<Tag> assignedTags, ArrayList<String> taggedFolderNames, boolean showTaggedStudents) {
        mCallback.didSelectTagStudentsForClass(jClass, students, assignedTags, taggedFolderNames, showTaggedStudents);
    }

    @Override
    public void didSharePrompt(List<MCClass> classes, Prompt prompt) {
        // A share from the classes pane arrives as didSharePrompt and leaves as
        // didSharePromptToClasses.
        mCallback.didSharePromptToClasses(classes, prompt);
    }

    //endregion

    //region - Overrides of ToggleContainerFragment

    @Override
    public String getLeftToggleText() {
        return getString(R.string.prompt_share_my_classes);
    }

    @Override
    public String getRightToggleText() {
        return getString(R.string.prompt_share_other_teachers);
    }

    @Override
    public SharePromptClassesFragment createLeftFragment() {
        // The classes pane receives only the prompt, and this container is registered so its
        // events return through the methods above.
        return SharePromptClassesFragment.newInstance(mPrompt, this);
    }

    @Override
    public SharePromptToPublicFragment createRightFragment() {
        // The public pane also needs the library info, which it uses to word its org-library row
        // and to start library submissions.
        return SharePromptToPublicFragment.newInstance(mPrompt, mPromptLibraryInfo, this);
    }

    //endregion

    //region - Overrides of Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are unpacked before delegating to the superclass, so any
        // createLeftFragment or createRightFragment call made while the superclass builds its view
        // already sees the prompt, library info and callback.
        Bundle args = getArguments();
        mPrompt = (Prompt) args.getSerializable(REQUEST_KEY_PROMPT_TO_SHARE);
        mPromptLibraryInfo = (PromptLibraryInfoResponse) args.getSerializable(REQUEST_KEY_PROMPT_LIBRARY_INFO);
        mCallback = (SharePromptClassesTeachersCallback) args.getSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //endregion

    public void updateTaggedStudentsForClass(MCClass jClass, ArrayList<Person> taggedStudents, ArrayList<Tag> assignedTags, ArrayList<String> taggedFolderNames) {
        ((SharePromptClassesFragment) getLeftFragment()).updateTaggedStudentsAndFoldersForClass(jClass, taggedStudents, assignedTags, taggedFolderNames);
    }

    /**
     * Contract for the host of this container; it extends Serializable so an implementation can
     * travel in the argument Bundle built by newInstance.
     */
    public interface SharePromptClassesTeachersCallback extends Serializable {
        void didSelectTagStudentsForClass(MCClass jClass, ArrayList<Person> students, ArrayList<Tag> assignedTags, ArrayList<String> taggedFolderNames, boolean showTaggedStudents);

        void didSharePromptToClasses(List<MCClass> classes, Prompt prompt);

        void didPreparePromptForOrgOrDistrictLibrarySubmission(APIObjectList<Subject> subjects, List<OrgOrDistrictAPIObject> orgOrDistricts, Prompt prompt);

        void didPreparePromptForSeesawLibrarySubmission(APIObjectList<Subject> subjects, Prompt prompt);
    }
}
