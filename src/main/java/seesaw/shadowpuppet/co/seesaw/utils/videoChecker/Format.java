package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import c.e.d.y.c_2;

public class Format {

    /**
     * Length in seconds, as reported by ffprobe.
     */
    @c_2("duration")
    public double duration;

}
