/*
 * Pairs an audio URL with its duration in a serializable value that is set once in the constructor
 * and only read afterwards.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

public class AudioURLObject implements Serializable {
    private double mDuration;
    private String mURL;

    public AudioURLObject(String url, double duration) {
        mURL = url;
        mDuration = duration;
    }

    public double getDuration() {
        return mDuration;
    }

    public String getURL() {
        return mURL;
    }
}
