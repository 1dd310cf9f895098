package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * Text for a purchase alert and its button. Every field is a string that stays null unless it is
 * set.
 */
public class PurchaseDialogInfo extends APIObject {
    @c_2("alert_title")
    public String alertTitle;

    @c_2("alert_text")
    public String alertText;

    @c_2("alert_ok_text")
    public String alertOKText;

    @c_2("alert_cancel_text")
    public String alertCancelText;

    @c_2("message_text")
    public String buttonMessageText;

    @c_2("button_text")
    public String buttonText;

    @c_2("detail_text")
    public String detailText;

    @Override
    public String id() {
        return null;
    }
}
