/*
 * Holds an audio file with its format name and a float duration; all three are set once in the
 * constructor and only read afterwards.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.File;
import java.io.Serializable;

public class AudioDraftObject implements Serializable
{
    private float mDuration;
    private File mFile;
    private String mFormat;

    public AudioDraftObject(File file, String format, float duration)
    {
        mFile = file;
        mFormat = format;
        mDuration = duration;
    }

    public float getDuration()
    {
        return mDuration;
    }

    public File getFile()
    {
        return mFile;
    }

    public String getFormat()
    {
        return mFormat;
    }
}
