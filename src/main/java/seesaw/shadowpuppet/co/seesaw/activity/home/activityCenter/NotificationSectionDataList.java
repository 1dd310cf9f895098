/*
 * Narrows the generic section data list to Notification items, parameterized by the response type
 * that the parent and student lists each use.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import seesaw.shadowpuppet.co.seesaw.model.API.NotificationSectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.Notification;

public abstract class NotificationSectionDataList<T extends NotificationSectionDataResponse> extends AbstractSectionDataList<Notification, T> {
}
