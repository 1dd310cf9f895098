/*
 * Fetches teacher notifications for the session's current class, passing the signed-in person's
 * push notification setting and the filter given by the base list; the response goes straight to
 * the given callback.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TeacherNotificationSectionDataList extends NotificationSectionDataList<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> {

    /**
     * Both the session person and class must be set when this runs, or the field reads throw.
     */
    @Override
    protected void fetchObjects(String apiFilter, NetworkAdaptor.APICallback<NotificationSectionDataResponse.TeacherNotificationSectionDataResponse> callback) {
        Person person = Session.getInstance().getPerson();
        MCClass currentClass = Session.getInstance().getClassObject();
        NetworkAdaptor.getTeacherNotifications(currentClass.classId, apiFilter, person.pushNotificationEnabled, callback);
    }
}
