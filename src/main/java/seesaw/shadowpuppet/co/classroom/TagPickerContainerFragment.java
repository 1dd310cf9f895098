/*
 * Hosts three checkable pickers (students, folders, skills) in a three-segment toggle and relays
 * each selection change to a TagSelectionCallback while keeping its own copy of the latest
 * selections. The static create method fills one shared arguments bundle for all three child
 * pickers and seeds the stored selections. Each child is built from that bundle and registers this
 * fragment as its callback, so changes flow child to here to the outer callback. Selecting the
 * skills segment without a Plus subscription opens a promo instead of the picker. The selections
 * and the callback are saved to and restored from the instance state so they survive recreation.
 */
package seesaw.shadowpuppet.co.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.activity.TagFoldersCheckableFragment;
import seesaw.shadowpuppet.co.seesaw.activity.TagStudentsCheckableFragment;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignSkillForPromptFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class TagPickerContainerFragment extends TriToggleContainerFragment<
        TagStudentsCheckableFragment, TagFoldersCheckableFragment, AssignSkillForPromptFragment>
        implements TagStudentsCheckableFragment.TagStudentCheckableCallback, TagFoldersCheckableFragment.TagFolderCheckableCallback, AssignSkillForPromptFragment.TagSkillCallback {
    /**
     * Receives every selection change; it is restored from saved state, which is why
     * TagSelectionCallback is Serializable.
     */
    private TagSelectionCallback callback;

    private MCClass classObject;
    /**
     * Latest selections as last reported by a child picker or passed to create; the getters return
     * these references directly.
     */
    private ArrayList<Person> taggedStudents = new ArrayList<>();
    private ArrayList<Tag> taggedFolders = new ArrayList<>();
    private ArrayList<String> taggedSkills = new ArrayList<>();

    @Override
    public String[] getSegmentTitles() {
        return new String[] {"Students", "Folders", "Skills"};
    }

    @Override
    public void didSelectSegment(int index) {
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        // Index 2 is the skills segment; without Plus it starts the promo screen and moves the
        // control back to the students segment, so the skills picker is not shown through this
        // path.
        if (!plusInfo.isPlusEnabled() && index == 2) {
            Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PlusPromoActivity.DisplayContentType.SKILLS, plusInfo);
            startActivity(intent);
            segmentedControl.check(0);
        } else {
            super.didSelectSegment(index);
        }
    }

    @Override
    public void didUpdateTaggedFolders(ArrayList<Tag> folders) {
        this.taggedFolders = folders;
        // Stores the child's list reference, then forwards the same list to the outer callback.
        callback.didUpdateTaggedFolders(taggedFolders);
    }

    @Override
    public void didUpdateTaggedSkills(ArrayList<String> skills) {
        // Stores a copy, so later changes to the child's list do not alter the value that
        // getTaggedSkills returns.
        this.taggedSkills = new ArrayList<>(skills);
        callback.didUpdateTaggedSkills(skills);
    }

    @Override
    public void didUpdateTaggedStudents(MCClass classObject, ArrayList<Person> students) {
        // The class object comes back with each student update and replaces the stored one.
        this.classObject = classObject;
        this.taggedStudents = students;
        callback.didUpdateTaggedStudents(classObject, taggedStudents);
    }

    public ArrayList<String> getTaggedSkills() {
        return this.taggedSkills;
    }

    public MCClass getClassObject() {
        return this.classObject;
    }

    public ArrayList<Tag> getTaggedFolders() {
        return this.taggedFolders;
    }

    public ArrayList<Person> getTaggedStudents() {
        return this.taggedStudents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only present when the fragment is recreated. Students are the only selection pushed back
        // to the callback here; the restored folders and skills are stored without a notification.
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing key leaves the matching
            // field null.
            this.classObject = (MCClass) savedInstanceState.getSerializable("SAVED_KEY_CLASS_OBJECT");
            this.taggedStudents = (ArrayList<Person>) savedInstanceState.getSerializable("SAVED_KEY_TAGGED_STUDENTS");
            this.taggedFolders = (ArrayList<Tag>) savedInstanceState.getSerializable("SAVED_KEY_TAGGED_FOLDERS");
            this.taggedSkills = (ArrayList<String>) savedInstanceState.getSerializable("SAVED_KEY_TAGGED_SKILLS");
            this.callback = (TagSelectionCallback) savedInstanceState.getSerializable("SAVED_KEY_CALLBACK");
            // Called with the restored callback, so the saved state must contain a callback or
            // this line fails.
            this.callback.didUpdateTaggedStudents(this.classObject, this.taggedStudents);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Must stay in step with the keys read back in onCreateView.
        outState.putSerializable("SAVED_KEY_CLASS_OBJECT", this.classObject);
        outState.putSerializable("SAVED_KEY_TAGGED_STUDENTS", this.taggedStudents);
        outState.putSerializable("SAVED_KEY_TAGGED_FOLDERS", this.taggedFolders);
        outState.putSerializable("SAVED_KEY_TAGGED_SKILLS", this.taggedSkills);
        outState.putSerializable("SAVED_KEY_CALLBACK", this.callback);
        super.onSaveInstanceState(outState);
    }

    /**
     * classObject must be non-null because its classId is read for the skills arguments. When
     * includeSkills is false the skills list becomes null both in the skills picker's arguments
     * and in the stored selection, so getTaggedSkills then returns null. All three children write
     * into one Bundle, so their argument keys share one namespace.
     */
    public static TagPickerContainerFragment create(MCClass classObject, ArrayList<Person> taggedStudents, ArrayList<Tag> taggedFolders, boolean includeStudents, Prompt prompt, boolean includeSkills, ArrayList<String> taggedSkills, TagSelectionCallback callback) {
        TagPickerContainerFragment tagPickerContainerFragment = new TagPickerContainerFragment();
        Bundle args = new Bundle();
        TagStudentsCheckableFragment.putArgumentsForInstance(args, classObject, taggedStudents, includeStudents, tagPickerContainerFragment);
        TagFoldersCheckableFragment.putArgumentsForInstance(args, classObject, taggedFolders, tagPickerContainerFragment);
        taggedSkills = includeSkills ? taggedSkills : null;
        AssignSkillForPromptFragment.putArgumentsForInstance(args, prompt, taggedSkills, classObject.classId, true);
        // Set straight on the instance rather than through arguments, so it lasts only until
        // recreation, when onCreateView restores it from saved state.
        tagPickerContainerFragment.callback = callback;

        tagPickerContainerFragment.taggedStudents = taggedStudents;
        tagPickerContainerFragment.taggedFolders = taggedFolders;
        tagPickerContainerFragment.taggedSkills = taggedSkills;
        tagPickerContainerFragment.classObject = classObject;

        tagPickerContainerFragment.setArguments(args);
        return tagPickerContainerFragment;
    }

    @Override
    public TagFoldersCheckableFragment createMiddleFragment() {
        // Every child reads from the same arguments bundle that create filled, and sets this
        // fragment as its callback so selections reach the handlers above.
        TagFoldersCheckableFragment tagFoldersCheckableFragment = TagFoldersCheckableFragment.newInstance(getArguments());
        tagFoldersCheckableFragment.setCallback(this);
        return tagFoldersCheckableFragment;
    }

    @Override
    public TagStudentsCheckableFragment createStartFragment() {
        TagStudentsCheckableFragment tagStudentsCheckableFragment = TagStudentsCheckableFragment.newInstance(getArguments());
        tagStudentsCheckableFragment.setCallback(this);
        return tagStudentsCheckableFragment;
    }

    @Override
    public AssignSkillForPromptFragment createEndFragment() {
        AssignSkillForPromptFragment assignSkillForPromptFragment = AssignSkillForPromptFragment.newInstance(getArguments());
        assignSkillForPromptFragment.setCallback(this);
        return assignSkillForPromptFragment;
    }
}
