package seesaw.shadowpuppet.co.seesaw.model.API;

import d.d.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Reloaded notification counts
 */
public class ReloadedNotificationCounts extends APIObject {
    /**
     * A primitive int, so an unset count reads as 0, not null.
     */
    @c_2("messaging_count")
    public int messagingCount;

    @Override
    protected String id() {
        return null;
    }
}
