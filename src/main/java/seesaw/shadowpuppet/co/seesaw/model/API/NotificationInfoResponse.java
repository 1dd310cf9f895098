package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.Notification;

/**
 * Wraps one notification and has no identifier of its own.
 */
public class NotificationInfoResponse extends APIObject {

    @c_2("notification")
    public Notification notification;

    @Override
    protected String id() {
        return null;
    }
}
