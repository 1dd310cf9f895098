/*
 * Holds a private note as sent by the server, with text or an audio URL and duration, plus an
 * author and a creation time in seconds. getCreatedDate and getType turn the raw fields into a
 * Date and a NoteType.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PrivateNote extends APIObject {
    public enum NoteType {
        Text,
        Audio
    }

    // APIObject Properties
    @SerializedName("private_note_id")          public String    privateNoteId;
    @SerializedName("create_date")              public Double    createDate;
    @SerializedName("type")                     public String    type;
    @SerializedName("author")                   public Person    person;
    @SerializedName("text")                     public String    text;
    @SerializedName("audio_url")                public String    audioUrl;
    @SerializedName("audio_duration")           public double    audioDuration;

    public Date getCreatedDate() {
        // Seconds become milliseconds, so 1500000000.25 gives 1500000000250 ms; createDate is a
        // boxed Double and must be non-null here.
        Double milliseconds = 1000 * this.createDate;
        return new Date(milliseconds.longValue());
    }

    public NoteType getType() {
        // Only the exact string "text" gives Text; any other value, including "audio", gives
        // Audio.
        return this.type.equals("text") ? NoteType.Text : NoteType.Audio;
    }

    @Override protected String id() {
        return this.privateNoteId;
    }
}
