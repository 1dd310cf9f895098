package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import c.e.d.y.c_2;

public class Stream {

    /**
     * Matched exactly against VideoImporter's allowed codec names.
     */
    @c_2("codec_name")
    public String codecName;
    @c_2("codec_type")
    public String codecType;
    @c_2("height")
    public int height;
    @c_2("width")
    public int width;
    @c_2("bit_rate")
    public long bitRate;
}
