/*
 * Receives the selections made in a tag picker; it extends Serializable so a picker can keep it in
 * saved instance state.
 */
package seesaw.shadowpuppet.co.classroom;

import java.io.Serializable;
import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public interface TagSelectionCallback extends Serializable {
    void didUpdateTaggedFolders(ArrayList<Tag> folders);

    void didUpdateTaggedSkills(ArrayList<String> skills);

    void didUpdateTaggedStudents(MCClass classObject, ArrayList<Person> students);
}
