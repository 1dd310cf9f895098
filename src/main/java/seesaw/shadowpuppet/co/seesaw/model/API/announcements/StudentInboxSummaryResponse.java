/*
 * Gson wrapper holding only the StudentInboxSummary found under the "menu" key; id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.announcements;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class StudentInboxSummaryResponse extends APIObject {

    @SerializedName("menu") public StudentInboxSummary summaryMenu;

    @Override protected String id() {
        return null;
    }


}
