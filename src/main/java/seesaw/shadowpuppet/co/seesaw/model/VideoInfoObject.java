/*
 * Serializable pair of a video file path and its thumbnail path, both fixed at construction and
 * exposed by getters.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

public class VideoInfoObject implements Serializable {

    private String mVideoPath;
    private String mThumbnailPath;

    public VideoInfoObject(String videoPath, String thumbnailPath) {
        mVideoPath = videoPath;
        mThumbnailPath = thumbnailPath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

}
