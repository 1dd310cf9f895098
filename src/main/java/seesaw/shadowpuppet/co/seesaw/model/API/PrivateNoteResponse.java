/*
 * Gson-mapped response that can hold a list of PrivateNote objects under "private_notes" and a
 * single note under "private_note"; whichever key is absent leaves its field null.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;

public class PrivateNoteResponse extends APIObject {

    @SerializedName("private_notes")
    public APIObjectList<PrivateNote> privateNotes;

    @SerializedName("private_note")
    public PrivateNote newNote;

    @Override
    protected String id() {
        return null;
    }
}
