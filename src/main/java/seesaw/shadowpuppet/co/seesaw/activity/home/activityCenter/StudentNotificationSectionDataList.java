/*
 * Loads one page of class notifications for the session's current class, passing the cursor and
 * the person's push-notification setting. When the session has no person, the fetch is skipped and
 * the callback is never invoked, so the list gets no response for that page.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class StudentNotificationSectionDataList extends NotificationSectionDataList<NotificationSectionDataResponse.StudentNotificationSectionDataResponse> {
    @Override
    protected void fetchObjects(String cursor, NetworkAdaptor.APICallback<NotificationSectionDataResponse.StudentNotificationSectionDataResponse> callback) {
        Session session = Session.getInstance();
        if (session.getPerson() != null) {
            Person currentPerson = Session.getInstance().getPerson();
            // The session must also hold a class object here, or reading its classId throws
            // NullPointerException.
            NetworkAdaptor.getStudentNotifications(session.getClassObject().classId, cursor, currentPerson.pushNotificationEnabled, callback);
        }
    }


}
