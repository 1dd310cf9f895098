package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;

/**
 * Holds both a note list and a single new note. It has no identifier, so id() returns null.
 */
public class PrivateNoteResponse extends APIObject {

    @c_2("private_notes")
    public APIObjectList<PrivateNote> privateNotes;

    @c_2("private_note")
    public PrivateNote newNote;

    @Override
    protected String id() {
        return null;
    }
}
