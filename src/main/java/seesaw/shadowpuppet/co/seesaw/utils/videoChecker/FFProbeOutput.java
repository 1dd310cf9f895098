/*
 * Gson model of ffprobe's JSON output, holding its streams and format sections, with helpers that
 * pick out streams by type.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class FFProbeOutput {

    @SerializedName("streams")
    public List<Stream> streams;
    @SerializedName("format")
    public Format format;

    /**
     * Returns a new list of the streams whose codec_type is exactly "audio", in their original
     * order; getVideoStreams does the same for "video".
     */
    public List<Stream> getAudioStreams() {
        List<Stream> streams = new LinkedList<>();
        for (Stream stream : this.streams) {
            if (stream.codecType.equals("audio")) {
                streams.add(stream);
            }
        }
        return streams;
    }

    public List<Stream> getVideoStreams() {
        List<Stream> streams = new LinkedList<>();
        for (Stream stream : this.streams) {
            if (stream.codecType.equals("video")) {
                streams.add(stream);
            }
        }
        return streams;
    }

    /**
     * Gson returns null for empty input, and callers treat that as a failed probe.
     */
    public static FFProbeOutput parse(String jsonString) {
        Gson jsonMapper = new Gson();
        return jsonMapper.fromJson(jsonString, FFProbeOutput.class);
    }

}
