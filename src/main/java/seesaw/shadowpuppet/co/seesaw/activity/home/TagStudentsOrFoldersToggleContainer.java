/*
 * Hosts a students picker on the left and a folders picker on the right of a two-sided toggle, and
 * relays each picker's selection changes to an outer TagSelectionCallback while keeping the latest
 * class, students and folders for the getters. newInstance packs both pickers' arguments into one
 * Bundle, and the base class builds each picker from that Bundle the first time its side is shown
 * or hidden. State is saved as serializable entries. It is restored in onCreateView after the base
 * class has restored the child fragments, and the restored children are then pointed back at this
 * new container instance.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.classroom.TagSelectionCallback;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.TagFoldersCheckableFragment;
import seesaw.shadowpuppet.co.seesaw.activity.TagStudentsCheckableFragment;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public class TagStudentsOrFoldersToggleContainer extends ToggleContainerFragment<TagStudentsCheckableFragment, TagFoldersCheckableFragment>
  implements TagStudentsCheckableFragment.TagStudentCheckableCallback, TagFoldersCheckableFragment.TagFolderCheckableCallback {
  private static final String SAVED_KEY_CALLBACK = "SAVED_KEY_CALLBACK";
  private static final String SAVED_KEY_CLASS_OBJECT = "SAVED_KEY_CLASS_OBJECT";
  private static final String SAVED_KEY_TAGGED_FOLDERS = "SAVED_KEY_TAGGED_FOLDERS";
  private static final String SAVED_KEY_TAGGED_STUDENTS = "SAVED_KEY_TAGGED_STUDENTS";
  private TagSelectionCallback mCallback;
  private MCClass mClass;
  private ArrayList<Person> mStudentTags = new ArrayList<>();
  private ArrayList<Tag> mFolderTags = new ArrayList<>();

  public static TagStudentsOrFoldersToggleContainer newInstance(
      MCClass mcClass,
      ArrayList<Person> studentTags,
      ArrayList<Tag> folderTags,
      boolean autoTagIfEmpty,
      TagSelectionCallback callback
  ) {
    TagStudentsOrFoldersToggleContainer fragment = new TagStudentsOrFoldersToggleContainer();
    Bundle args = new Bundle();
    // Both helpers write into the same Bundle, which later becomes the arguments of each picker
    // through createLeftFragment and createRightFragment, so their keys must not collide.
    TagStudentsCheckableFragment.putArgumentsForInstance(args, mcClass, studentTags, autoTagIfEmpty, fragment);
    TagFoldersCheckableFragment.putArgumentsForInstance(args, mcClass, folderTags, fragment);
    // The outer callback is kept on the instance rather than in the arguments, so after recreation
    // it comes back only through the serializable entry written in onSaveInstanceState.
    fragment.mCallback = callback;
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void didUpdateTaggedFolders(ArrayList<Tag> folders) {
    // The picker's list replaces the stored one by reference, and that same list object is what
    // the outer callback and getTaggedFolders see.
    mFolderTags = folders;
    mCallback.didUpdateTaggedFolders(mFolderTags);
  }

  @Override
  public void didUpdateTaggedStudents(MCClass mcClass, ArrayList<Person> students) {
    // The class is taken from the students picker, so getClassObject stays null until that picker
    // reports or saved state is restored.
    mClass = mcClass;
    mStudentTags = students;
    mCallback.didUpdateTaggedStudents(mClass, mStudentTags);
  }

  public MCClass getClassObject() {
    return mClass;
  }

  @Override
  public String getLeftToggleText() {
    return getString(R.string.share_prompt_tag_students_left_toggle);
  }

  @Override
  public String getRightToggleText() {
    return getString(R.string.share_prompt_tag_folders_right_toggle);
  }

  public ArrayList<Tag> getTaggedFolders() {
    return mFolderTags;
  }

  public ArrayList<Person> getTaggedStudents() {
    return mStudentTags;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    // The super call has already restored both children from saved state, so they can be re-linked
    // below.
    if (savedInstanceState != null) {
      mClass = (MCClass) savedInstanceState.getSerializable(SAVED_KEY_CLASS_OBJECT);
      mStudentTags = (ArrayList<Person>) savedInstanceState.getSerializable(SAVED_KEY_TAGGED_STUDENTS);
      mFolderTags = (ArrayList<Tag>) savedInstanceState.getSerializable(SAVED_KEY_TAGGED_FOLDERS);
      // The saved entry must be a TagSelectionCallback, or this cast fails, and the call on the
      // next line needs it to be non-null.
      mCallback = (TagSelectionCallback) savedInstanceState.getSerializable(SAVED_KEY_CALLBACK);
      // Only the students selection is re-announced on restore; the restored folders are kept for
      // getTaggedFolders but are not pushed to the callback.
      mCallback.didUpdateTaggedStudents(mClass, mStudentTags);

      // The restored children still refer to no live container, so both are pointed at this
      // instance so their later updates reach the relays above.
      getLeftFragment().setCallback(this);
      getRightFragment().setCallback(this);
    }
    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable(SAVED_KEY_CLASS_OBJECT, mClass);
    outState.putSerializable(SAVED_KEY_TAGGED_STUDENTS, mStudentTags);
    outState.putSerializable(SAVED_KEY_TAGGED_FOLDERS, mFolderTags);
    outState.putSerializable(SAVED_KEY_CALLBACK, mCallback);
    super.onSaveInstanceState(outState);
  }

  @Override
  public TagStudentsCheckableFragment createLeftFragment() {
    // Both pickers read their own entries out of the one shared Bundle built in newInstance.
    return TagStudentsCheckableFragment.newInstance(getArguments());
  }

  @Override
  public TagFoldersCheckableFragment createRightFragment() {
    return TagFoldersCheckableFragment.newInstance(getArguments());
  }
}
