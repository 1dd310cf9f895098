/*
 * Loads one page of parent notifications from the network, passing the paging cursor and whether
 * the session's person can receive parent push notifications; the session must hold a person, or
 * the call throws NullPointerException.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ParentNotificationSectionDataList extends NotificationSectionDataList<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> {

    @Override
    protected void fetchObjects(String cursor, NetworkAdaptor.APICallback<NotificationSectionDataResponse.ParentNotificationSectionDataResponse> callback) {
        NetworkAdaptor.getParentNotifications(cursor, Session.getInstance().getPerson().canReceiveParentPushNotifications(), callback);
    }
}
