/*
 * Container data from ffprobe's format section; duration is in seconds.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import com.google.gson.annotations.SerializedName;

public class Format {

    @SerializedName("duration")
    public double duration;

}
