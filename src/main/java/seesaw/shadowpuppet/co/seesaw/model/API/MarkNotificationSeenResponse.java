package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Carries parent notification counts and has no identifier, so id() returns null.
 */
public class MarkNotificationSeenResponse extends APIObject {

    @c_2("parent_counts")
    public ParentNotificationCounts parentNotificationCounts;

    @Override
    protected String id() {
        return null;
    }
}
