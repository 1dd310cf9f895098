/*
 * Wraps a Subject as a checkable row whose display text is the subject's displayName. The static
 * helper builds one row per subject, marking it selected when it is found in the selected list.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.Subject;

public class SubjectCheckableObject extends CheckableRowObject {
    private Subject mSubject;

    public SubjectCheckableObject(boolean selected, Subject subject) {
        super(selected);
        mSubject = subject;
    }

    @Override
    public String getDisplayString() {
        return mSubject.displayName;
    }

    public String getKeyword() {
        return mSubject.keyword;
    }

    /**
     * Output order follows allSubjects; a null selectedSubjects marks every row unselected.
     * Membership uses List.contains, so it depends on Subject's equals.
     */
    public static List<CheckableRowObject> getSubjectsAsCheckboxObjects(List<Subject> allSubjects, List<Subject> selectedSubjects) {
        List<CheckableRowObject> checkableObjects = new ArrayList<>();
        for (Subject subject : allSubjects) {
            boolean isSelected = (selectedSubjects != null && selectedSubjects.contains(subject));
            SubjectCheckableObject checkableObject = new SubjectCheckableObject(isSelected, subject);
            checkableObjects.add(checkableObject);
        }
        return checkableObjects;
    }

    public Subject getSubject() {
        return mSubject;
    }
}
