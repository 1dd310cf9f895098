/*
 * Static media helpers: picking an encoder bitrate from video dimensions, reading duration and
 * size through MediaMetadataRetriever, and classifying an audio or video URI against a byte limit
 * from FeatureFlagManager. They also probe whether the microphone can be used, and copy a video
 * plus a PNG thumbnail into the asset output directory. The public constraint checks confirm the
 * MIME type through the ContentResolver first, then share the parse-and-size check in
 * getConstraintExceededType. Each retriever is released on both success and failure, including
 * when setDataSource throws.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class AudioVideoUtils {

    /**
     * calculateBitRateFromSize picks one of these four: WIDE when the long side is more than 1.5
     * times the short side, and 720p when the short side is at least 720.
     */
    private static final int BITRATE_LESS_THAN_720p_NORMAL = 896000;
    private static final int BITRATE_LESS_THAN_720p_WIDE = 1216000;
    private static final int BITRATE_720p_NORMAL = 1856000;
    private static final int BITRATE_720p_WIDE = 2496000;
    private static final int ANDROID_10_API_LEVEL = 29;
    static final int MIN_DIMENSION_320p = 320;
    static final int MIN_DIMENSION_480p = 480;
    static final int MIN_DIMENSION_720p = 720;

    /**
     * Calculates the bitrate to use when encoding based on the original video size
     */
    public static int calculateBitRateFromSize(Size videoSize) {
        // is it normal / wide?
        int larger = Math.max(videoSize.getWidthAsInt(), videoSize.getHeightAsInt());
        int smaller = Math.min(videoSize.getWidthAsInt(), videoSize.getHeightAsInt());
        // Example: 1920x1080 gives about 1.78, above 1.5, so it is wide; 1440x1080 gives 1.33, so
        // it is normal. The float cast keeps the fraction, since integer division would turn 1.78
        // into 1. A zero short side with a positive long side gives infinity and counts as wide.
        boolean wideScreen = larger / (float)smaller > 1.5 ? true : false;

        // Only the short side is tested, so portrait and landscape get the same rate: 1080x1920
        // has smaller 1080, not below 720, and returns BITRATE_720p_WIDE.
        boolean less_than_720p = smaller < 720 ? true : false;

        if (wideScreen) {
            if (less_than_720p) {
                return BITRATE_LESS_THAN_720p_WIDE;
            } else {
                return BITRATE_720p_WIDE;
            }
        } else {
            if (less_than_720p) {
                return BITRATE_LESS_THAN_720p_NORMAL;
            } else {
                return BITRATE_720p_NORMAL;
            }
        }
    }

    /**
     * Gets the duration in seconds
     */
    private static Long extractDurationFromUri(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
        } catch (RuntimeException e) {
            // The retriever is released before rethrowing, so a failed setDataSource holds no
            // native resources, and the caller still gets the original RuntimeException.
            try { retriever.release(); } catch (IOException ex) { ex.printStackTrace(); }
            throw e;
        }

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (time != null) {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
            // Duration metadata is in milliseconds, and integer division truncates to whole
            // seconds, so 2999 ms becomes 2.
            return Long.parseLong(time) / 1000;
        } else {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
            // Null means the source has no duration metadata; getConstraintExceededType maps that
            // to ERROR.
            return null;
        }
    }

    /**
     * Returns size of video from 1st 'video' track in MediaMetadata
     * @throws IOException
     */
    static Size extractSizeFromUri(Context context, Uri videoUri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
        } catch (RuntimeException e) {
            retriever.release();
            throw e;
        }

        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        retriever.release();

        // Either key is null when the source has no video track; the retriever has already been
        // released before this throws.
        if (height == null || width == null) {
            throw new IllegalArgumentException("Provided URI has no video tracks");
        }

        return new Size(Integer.parseInt(width), Integer.parseInt(height));
    }

    /**
     * Generates a thumbnail bitmap for the video at the given path, or null if it fails
     * @throws IOException
     */
    private static Bitmap generateThumbnailForVideoAtPath(String videoUri) throws IOException {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUri);
            // getFrameAtTime takes microseconds, so a value of 1 asks for the frame closest to the
            // very start.
            final long timeInMilliseconds = 1;
            bitmap = retriever.getFrameAtTime(timeInMilliseconds, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Extract metadata from mime type and return type of constraint that's exceeded.
     */
    private static ConstraintExceededType getConstraintExceededType(Context context, Uri uri) {
        // The limit is read from FeatureFlagManager on each call.
        long MAX_FILE_SIZE_BYTES = FeatureFlagManager.getInstance().evaluateMaxFileSizeInBytes();
        Long duration;
        try {
            // Duration is read only to prove the file parses as media; its value is compared
            // against no limit.
            duration = extractDurationFromUri(context, uri);
        } catch (RuntimeException e) {
            // Catches any errors encountered in unrecognised video files
            return ConstraintExceededType.ERROR;
        }

        if (duration == null) {
            return ConstraintExceededType.ERROR;
        }
        // Example: a file one byte over the flag limit gives SIZE, and a readable file at or under
        // the limit gives NONE.
        if (FileUtils.getFileSize(context, uri) > MAX_FILE_SIZE_BYTES) {
            return ConstraintExceededType.SIZE;
        }
        return ConstraintExceededType.NONE;
    }

    /**
     * Extract metadata from audio mime type and return type of constraint that's exceeded.
     */
    public static ConstraintExceededType getConstraintExceededTypeFromAudioUri(Context context, Uri uri) {
        // A null URI or a non-audio MIME type returns ERROR before any metadata is read.
        boolean isAudio = isAudioUri(context, uri);

        if(!isAudio) {
            return ConstraintExceededType.ERROR;
        }

        return getConstraintExceededType(context, uri);
    }

    /**
     * Extract metadata from video mime type and return type of constraint that's exceeded.
     */
    public static ConstraintExceededType getConstraintExceededTypeFromVideoUri(Context context, Uri uri) {
        boolean isVideo = isVideoUri(context, uri);

        if(!isVideo) {
            return ConstraintExceededType.ERROR;
        }

        return getConstraintExceededType(context, uri);
    }

    /**
     * Determine if mime type is a valid audio mime type.
     */
    private static boolean isAudioUri(Context context, Uri uri) {
        // Returning false for a null URI makes the public check report ERROR instead of throwing.
        if (uri == null) return false;
        String mimeType = context.getContentResolver().getType(uri);
        return FileUtils.isAudioMimeType(mimeType);
    }

    /**
     * Determine microphone access
     */
    public static boolean isMicrophoneAvailableForUse(Context context) {
        // On Android 10 and above, availability means exclusive transient audio focus is granted.
        // Focus is abandoned right away, so the probe holds it only for this call.
        if (Build.VERSION.SDK_INT >= ANDROID_10_API_LEVEL) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFocusRequest request =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(attributes)
                            .setAcceptsDelayedFocusGain(false)
                            .build();
            // With delayed gain disabled, the request is answered at once as granted or failed,
            // never deferred.
            boolean granted = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (granted) {
                manager.abandonAudioFocusRequest(request);
            }
            return granted;

        } else {
            // Attempt to start an AudioRecord. If it is not recording, the mic is not available.
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
            // Below Android 10, a 44100 Hz mono recorder is tried. startRecording throws
            // IllegalStateException when the recorder failed to initialize, which counts as
            // unavailable.
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                recorder.release();
                return false;
            }
            // The state must be read before stop(), because after stop() it no longer reports
            // recording.
            int state = recorder.getRecordingState();
            recorder.stop();
            recorder.release();
            return (state == AudioRecord.RECORDSTATE_RECORDING);
        }
    }

    /**
     * Determine if mime type is a valid video mime type.
     */
    private static boolean isVideoUri(Context context, Uri uri) {
        if (uri == null) return false;
        String mimeType = context.getContentResolver().getType(uri);
        return FileUtils.isVideoMimeType(mimeType);
    }

    /**
     * Save thumbnail for video at path and return the path to the thumbnail
     * @throws IOException
     */
    public static String saveThumbnailForVideoToCache(String path) throws IOException {
        String outputDir =
                CanvasAutoSave.getOutputDirectoryForAsset().getAbsolutePath();

        Bitmap thumbnailBitmap = generateThumbnailForVideoAtPath(path);

        // A random UUID name keeps each thumbnail from overwriting earlier ones in the shared
        // asset directory.
        String outputPath =
                outputDir + File.separator  + UUID.randomUUID() + ".png";
        String savedBitmap =
                ImageUtils.writeBitmapToPath(
                        ImageUtils.getResizedBitmap(thumbnailBitmap), outputPath, Bitmap.CompressFormat.PNG);
        // A null path from writeBitmapToPath means the write failed, and it is turned into an
        // IOException.
        if (savedBitmap == null) {
            throw new IOException("Could not write thumbnail to cache");
        }

        return savedBitmap;
    }

    /**
     * Save video and thumbnail at URI to cache and return pointer
     * @throws IOException
     */
    public static VideoInfoObject saveVideoToCacheAtUri(Context context, Uri uri) throws IOException {
        ContentResolver cr = context.getContentResolver();
        String mime = cr.getType(uri);
        // The extension comes from the content MIME type, because a content URI need not carry a
        // file name.
        String ext = FileUtils.getExtensionFromMimeType(mime);
        String outputDir =
                CanvasAutoSave.getOutputDirectoryForAsset().getAbsolutePath();
        String filename = UUID.randomUUID() + "." + ext;
        boolean saved = FileUtils.copyUri(context, uri, outputDir, filename);
        if (saved == false) {
            throw new IOException("Could not write video to cache");
        }
        // Rebuilds the destination given to copyUri, so it points at the cached copy.
        String videoPath = outputDir + "/" + filename;

        // The thumbnail is taken from the cached copy, not the URI, because
        // generateThumbnailForVideoAtPath takes a file path.
        String thumbPath = saveThumbnailForVideoToCache(videoPath);
        return new VideoInfoObject(videoPath, thumbPath);
    }

    /**
     * SIZE means over the flag-configured byte limit, and NONE means acceptable. ERROR means a
     * wrong or missing MIME type, unparseable media, or no duration.
     */
    public enum ConstraintExceededType {
        SIZE, NONE, ERROR
    }

}
