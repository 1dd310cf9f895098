/*
 * Lets the host of the share-prompt dialog receive a tapped class row's tagged students, folders
 * and skill ids, plus whether that class is checked.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public interface SharePromptClassesDialogCallback extends CheckableListAdapter.DialogCallback {
    void didTapTagStudents(MCClass mcClass, ArrayList<Person> taggedStudents, ArrayList<Tag> taggedFolders, ArrayList<String> taggedSkillIds, boolean isClassSelected);
}
