/*
 * One entry of ffprobe's streams array; any key absent from the JSON leaves its field at 0 or
 * null.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import com.google.gson.annotations.SerializedName;

public class Stream {

    @SerializedName("codec_name")
    public String codecName;
    @SerializedName("codec_type")
    public String codecType;
    @SerializedName("height")
    public int height;
    @SerializedName("width")
    public int width;
    @SerializedName("bit_rate")
    public long bitRate;
}
