/*
 * Gson model of an alert sent by the server, holding a title, a message and a button label; id()
 * returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class ServerAlert extends APIObject {

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    @SerializedName("button_title")
    public String buttonTitle;

    @Override
    protected String id() {
        return null;
    }
}
