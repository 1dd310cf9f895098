/*
 * Loads the merge candidates for one student in the session's current class. fetchObjects ignores
 * the url passed in by AbstractSectionDataList and asks NetworkAdaptor.getMergeStudentOptions
 * using the class id and the stored student id.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class MergeStudentOptionsSectionDataList extends AbstractSectionDataList<Person, SectionDataResponse<Person>> {
    String studentId;

    public MergeStudentOptionsSectionDataList(String studentId) {
        super();

        this.studentId = studentId;
    }

    @Override
    protected void fetchObjects(String url, NetworkAdaptor.APICallback<SectionDataResponse<Person>> callback) {
        // The class id is read when each fetch runs, so it follows whichever class the session
        // holds at that moment.
        String classId = Session.getInstance().getClassObject().classId;

        NetworkAdaptor.getMergeStudentOptions(classId, studentId, callback);
    }
}
