/*
 * Gson model of the strings for a purchase prompt: alert title, body, OK and cancel labels, plus
 * button, button message and detail texts. The message_text key fills buttonMessageText; id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PurchaseDialogInfo extends APIObject {
    @SerializedName("alert_title")
    public String alertTitle;

    @SerializedName("alert_text")
    public String alertText;

    @SerializedName("alert_ok_text")
    public String alertOKText;

    @SerializedName("alert_cancel_text")
    public String alertCancelText;

    @SerializedName("message_text")
    public String buttonMessageText;

    @SerializedName("button_text")
    public String buttonText;

    @SerializedName("detail_text")
    public String detailText;

    @Override
    public String id() {
        return null;
    }
}
