/*
 * Gson wrapper whose only data is the InboxSummary found under the "menu" key; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class InboxSummaryResponse extends APIObject {

    @SerializedName("menu") public InboxSummary summaryMenu;

    @Override protected String id() {
        return null;
    }

}
