/*
 * Handles picked videos: it copies a content Uri into the app cache along with a PNG thumbnail,
 * reads duration and dimensions through MediaMetadataRetriever, checks them against limits from
 * FeatureFlagManager, and picks an encoding bitrate from frame size. saveVideoToCacheAtUri chains
 * the copy and then thumbnail generation. getConstraintExceededTypeFromUri combines the duration,
 * the file size and whether VideoTranscoderManager can transcode the Uri into one verdict.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class VideoUtils {

    /**
     * Of these, calculateBitRateFromSize uses only the 720 value, as the threshold for the shorter
     * side.
     */
    public static final int MIN_DIMENSION_720p = 720;
    public static final int MIN_DIMENSION_480p = 480;
    public static final int MIN_DIMENSION_320p = 320;

    /**
     * Returned by calculateBitRateFromSize, chosen by aspect ratio and by whether the shorter side
     * reaches 720.
     */
    private static final int BITRATE_720p_WIDE = 2496000;
    private static final int BITRATE_720p_NORMAL = 1856000;
    private static final int BITRATE_LESS_THAN_720p_WIDE = 1216000;
    private static final int BITRATE_LESS_THAN_720p_NORMAL = 896000;

    /**
     * NONE means the video is within limits; ERROR means its duration could not be read.
     */
    public enum VideoConstraintExceededType {
        SIZE,
        DURATION,
        NONE,
        ERROR
    }

    /**
     * Failures while setting the source or grabbing the frame are printed and give a null result;
     * only release() can throw the declared IOException.
     */
    public static Bitmap generateThumbnailForVideoAtPath(String videoPath) throws IOException {
        Bitmap thumbnail = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // Take the frame closest to the 1 microsecond position (i.e. right at the start).
            thumbnail = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }

        return thumbnail;
    }

    /**
     * Each call writes a new file named with a random UUID, so repeated calls for one video leave
     * several thumbnails in the cache.
     */
    public static String saveThumbnailForVideoToCache(String videoPath) throws IOException {
        // Save the video thumbnail to the cache.
        String cachePath = Session.getInstance().getApplication().getCacheDir().getAbsolutePath();
        Bitmap thumbnail = generateThumbnailForVideoAtPath(videoPath);
        String writtenThumbnailFilePath = ImageUtils.writeBitmapToPath(ImageUtils.getResizedBitmap(thumbnail), cachePath + File.separator + UUID.randomUUID() + ".png", Bitmap.CompressFormat.PNG);
        if (writtenThumbnailFilePath == null) {
            throw new IOException("Could not write thumbnail to cache");
        }

        return writtenThumbnailFilePath;
    }

    /**
     * The copy is named with a random UUID plus an extension taken from the Uri's MIME type. A
     * failed copy throws before any thumbnail work, and a failed thumbnail write throws from
     * saveThumbnailForVideoToCache.
     */
    public static VideoInfoObject saveVideoToCacheAtUri(Context context, Uri videoUri) throws IOException {
        // Get the extension of the video.
        String extension = FileUtils.getExtensionFromMimeType(context.getContentResolver().getType(videoUri));

        // Copy the file to the cache directory.
        String cachePath = Session.getInstance().getApplication().getCacheDir().getAbsolutePath();
        String newFileNameWithExtension = UUID.randomUUID() + "." + extension;
        boolean fileWritten = FileUtils.copyUri(context, videoUri, cachePath, newFileNameWithExtension);
        if (!fileWritten) {
            throw new IOException("Could not write video to cache");
        }

        String videoFilePath = cachePath + "/" + newFileNameWithExtension;
        String videoFilePathThumbnail = VideoUtils.saveThumbnailForVideoToCache(cachePath + "/" + newFileNameWithExtension);

        return new VideoInfoObject(videoFilePath, videoFilePathThumbnail);
    }

    /**
     * The duration metadata is in milliseconds and is divided by 1000, so 59999 becomes 59. The
     * result is null when the key is missing.
     */
    public static Long extractDurationInSecondsFromVideoUri(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationMetadata;
        try {
            retriever.setDataSource(context, uri);

            durationMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            // On newer API levels release() is declared to throw IOException, so it is caught here
            // to keep the result or the original exception.
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
        Long duration = null;
        if (durationMetadata != null) {
            duration = Long.parseLong(durationMetadata) / 1000;
        } else {
            duration = null;
        }

        return duration;
    }

    /**
     * A missing width or height makes Integer.parseInt throw NumberFormatException, which
     * propagates after the finally block releases the retriever.
     */
    public static Size extractSizeFromVideoUri(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);

            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            return new Size(width, height);
        } finally {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Example with a 120 s limit: a transcodable 200 s video under the size limit gives NONE; the
     * same video without transcoding support gives DURATION. SIZE is only returned when the video
     * cannot be transcoded.
     */
    public static VideoConstraintExceededType getConstraintExceededTypeFromUri(Context context, Uri uri) {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        int maxDuration = featureFlagManager.evaluateMaxVideoDuration();
        long maxSizeInBytes = featureFlagManager.evaluateMaxVideoSizeInBytes();

        // Check video constraints.
        boolean durationConstraintExceeded;
        boolean sizeConstraintExceeded;
        Long videoDurationInSeconds = VideoUtils.extractDurationInSecondsFromVideoUri(context, uri);
        if (videoDurationInSeconds == null)
            return VideoConstraintExceededType.ERROR;
        long videoSize = FileUtils.getFileSize(context, uri);

        durationConstraintExceeded = videoDurationInSeconds != null && videoDurationInSeconds > maxDuration;
        sizeConstraintExceeded = videoSize > maxSizeInBytes;

        // As long as we can transcode the video, it is only rejected when both duration and size are exceeded.
        if (VideoTranscoderManager.canTranscodeUri(context, uri)) {
            if (durationConstraintExceeded && sizeConstraintExceeded) {
                // Video is too long.
                return VideoConstraintExceededType.DURATION;
            }
        } else {
            // Without transcoding, either limit alone rejects the video, and duration is checked
            // first, so a video over both limits reports DURATION.
            if (durationConstraintExceeded) {
                // Video is too long.
                return VideoConstraintExceededType.DURATION;
            } else if (sizeConstraintExceeded) {
                // Video is too large.
                return VideoConstraintExceededType.SIZE;
            }
        }

        return VideoConstraintExceededType.NONE;
    }

    /**
     * Using the max and min makes the result independent of orientation. 1280x720 has a ratio of
     * 1.78, so it is wide, and its shorter side is not below 720, giving BITRATE_720p_WIDE.
     * 640x480 has a ratio of 1.33 with a shorter side of 480, giving
     * BITRATE_LESS_THAN_720p_NORMAL. A zero shorter side with a nonzero longer side gives an
     * infinite ratio, which counts as wide.
     */
    public static int calculateBitRateFromSize(Size size) {
        int longerDimension = Math.max(size.getWidthAsInt(), size.getHeightAsInt());
        int shorterDimension = Math.min(size.getWidthAsInt(), size.getHeightAsInt());
        boolean isWideScreen = ((float) longerDimension / (float) shorterDimension) > 1.5;

        if (isWideScreen) {
            if (shorterDimension < MIN_DIMENSION_720p) {
                return BITRATE_LESS_THAN_720p_WIDE;
            } else {
                return BITRATE_720p_WIDE;
            }
        } else {
            if (shorterDimension < MIN_DIMENSION_720p) {
                return BITRATE_LESS_THAN_720p_NORMAL;
            } else {
                return BITRATE_720p_NORMAL;
            }
        }
    }
}
