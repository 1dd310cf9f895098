/*
 * Gson envelope that reads one Notification from the "notification" key; id() returns null, so the
 * response carries no identifier of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Notification;

public class NotificationInfoResponse extends APIObject {

    @SerializedName("notification")
    public Notification notification;

    @Override
    protected String id() {
        return null;
    }
}
