package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PrivateNote extends APIObject {
    public enum NoteType {
        Text,
        Audio
    }

    // APIObject Properties
    @c_2("private_note_id")          public String    privateNoteId;
    @c_2("create_date")              public Double    createDate;
    @c_2("type")                     public String    type;
    @c_2("author")                   public Person    person;
    @c_2("text")                     public String    text;
    @c_2("audio_url")                public String    audioUrl;
    @c_2("audio_duration")           public double    audioDuration;

    /**
     * createDate is in seconds since the epoch, boxed; a null value throws on unboxing. Example:
     * 1,600,000,000 s becomes 1,600,000,000,000 ms.
     */
    public Date getCreatedDate() {
        Double milliseconds = 1000 * this.createDate;
        return new Date(milliseconds.longValue());
    }

    public NoteType getType() {
        // Only an exact "text" gives Text. Every other value, including "Text", is treated as
        // Audio.
        return this.type.equals("text") ? NoteType.Text : NoteType.Audio;
    }

    @Override protected String id() {
        return this.privateNoteId;
    }
}
