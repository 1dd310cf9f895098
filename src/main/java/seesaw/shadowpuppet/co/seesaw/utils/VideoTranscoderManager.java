package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;

import com.linkedin.android.litr.MediaTransformer;
import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.ProgressPieDialog;

/**
 * VideoTranscoderManager
 *
 * Manages a single media transformer to transcode a video located at a Uri.
 */

public class VideoTranscoderManager {

    /**
     * A non-null transformer marks a job in progress. Only cleanupAsNeeded clears it.
     */
    private MediaTransformer mMediaTransformer;
    private String mTargetFilePath;
    private VideoTranscoderCallback mVideoTranscoderCallback;

    /**
     * canTranscodeUri
     *
     * Determines if an Uri is available for transcoding.
     *
     * @param context The Activity context.
     * @return Whether Uri can be sent to the transcoder
     */
    public static boolean canTranscodeUri(Context context, Uri uri)
    {
        String mMimeType = context.getContentResolver().getType(uri);
        boolean isMp4 = mMimeType != null && mMimeType.equals("video/mp4");
        // Both conditions must hold: the resolver must report exactly "video/mp4" and the feature
        // flag must be on. A null MIME type gives false.
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("android-client-video-transcoder") && isMp4;
    }

    /**
     * Callback
     *
     * Router for messages to pass between the VideoTranscoderManager
     * and the Activity that implements this callback. These notify of
     * a successfully transcoded video or a failure to complete transcoding.
     */
    public static abstract class VideoTranscoderCallback {
        public abstract void onSuccess(String videoPath);
        public abstract void onFailure(String errorMessage);
    }

    /**
     * isTranscodeInProgress
     *
     * Determine if there is currently an active transcode
     *
     * @return True if the Manager is currently waiting for a transcode to complete, false otherwise
     */
    private boolean isTranscodeInProgress() {
        return mMediaTransformer != null;
    }

    /**
     * startTranscode
     *
     * Begins the transcoding process of the video located at the
     * Uri provided. Passes messages to the Activity with the
     * provided VideoTranscoderCallback.
     *
     * Note: Does nothing if a transcode is already in progress.
     *  Use cancelTranscode() to abort transcoding.
     *
     * @param context       The Activity context.
     * @param uri         The Uri of the video to be transcoded.
     * @param targetFilePath The desired video filepath of the transcoded video.
     * @param callback      Callback run upon transcoding completion passed data of transcoded video.
     */
    public void startTranscode(Context context, Uri uri, String targetFilePath,
                               VideoTranscoderCallback callback) {

        // A second start while a job runs is ignored and its callback is never called.
        if (isTranscodeInProgress()) {
            return;
        }

        mMediaTransformer = new MediaTransformer(context);
        mTargetFilePath = targetFilePath;
        mVideoTranscoderCallback = callback;

        final ProgressPieDialog progressDialog =
                new ProgressPieDialog(context, context.getString(R.string.processing_indicator_message));

        // output format scaled to the class video setting
        MediaFormat videoMediaFormat = createVideoMediaFormat(context, uri);
        // Start transcoding, using the target file path as the request id
        mMediaTransformer.transform(
                mTargetFilePath,
                uri,
                mTargetFilePath,
                videoMediaFormat,
                null,
                new TransformationListener() {
                    @Override
                    public void onStarted(String uid) {
                        progressDialog.show();
                    }

                    @Override
                    public void onProgress(String uid, float progress) {
                        progressDialog.setProgress(progress);
                    }

                    @Override
                    public void onCompleted(String uid, List<TrackTransformationInfo> failureMessages) {
                        // The callback is null after cancelTranscode, so a completion that arrives
                        // late reports nothing. failureMessages is not checked here.
                        if (mVideoTranscoderCallback != null) {
                            mVideoTranscoderCallback.onSuccess(mTargetFilePath);
                        }
                        progressDialog.dismiss();
                        cleanupAsNeeded();
                    }

                    @Override
                    public void onCancelled(String uid, List<TrackTransformationInfo> failureMessages) {
                        // A cancelled job reports neither success nor failure to the callback.
                        cleanupAsNeeded();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String uid, Throwable exception, List<TrackTransformationInfo> failureMessages) {
                        String errorMessage = exception == null ? "Could not transcode - Unknown Error" : exception.getMessage();
                        if (mVideoTranscoderCallback != null) {
                            mVideoTranscoderCallback.onFailure(errorMessage);
                        }

                        // Log metrics to determine possible transcoding exception causes
                        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                        ArrayList<String> codecNames = new ArrayList<>();

                        for(MediaCodecInfo codec: mediaCodecList.getCodecInfos()){
                            codecNames.add(codec.getName());
                        }

                        Map<String, Object> requestParams = new HashMap<>();
                        requestParams.put("width", videoMediaFormat.getInteger(MediaFormat.KEY_WIDTH));
                        requestParams.put("height", videoMediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
                        requestParams.put("bitrate", videoMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                        requestParams.put("codecNames", codecNames);
                        requestParams.put("failureMessage", errorMessage);

                        String defaultEncoderName = mediaCodecList.findEncoderForFormat(videoMediaFormat);
                        // findEncoderForFormat can return null, so the encoder name is sent only
                        // when one is found.
                        if (defaultEncoderName != null) {
                            requestParams.put("videoEncoderName", defaultEncoderName);
                        }
                        NetworkAdaptor.logDebugInfoWithPayload("androidTranscodingException", "androidTranscodingException", requestParams);
                        progressDialog.dismiss();
                        cleanupAsNeeded();
                    }
                },
                100,
                null);
    }

    /**
     * cancelTranscode
     *
     * Request to stop processing a transcoding job in progress.
     */
    public void cancelTranscode() {

        // If there is a current transform task, cancel it
        if (isTranscodeInProgress()) {
            // Cleanup happens in onCancelled, not here. The manager stays in progress, and new
            // starts are ignored, until that callback arrives.
            mMediaTransformer.cancel(mTargetFilePath);
            mVideoTranscoderCallback = null;
        }
    }

    /**
     * cleanupAsNeeded
     *
     * Releases the transformer and clears the callback and target path.
     */
    private void cleanupAsNeeded() {
        if (mMediaTransformer != null) {
            mMediaTransformer.release();
            mMediaTransformer = null;
        }
        mVideoTranscoderCallback = null;
        mTargetFilePath = null;
    }

    /**
     * createVideoMediaFormat
     *
     * Creates the output video MediaFormat for the transformer.
     *
     * @param context The Activity context.
     * @param videoUri The Uri of the video being transcoded.
     * @return MediaFormat
     */
    private static MediaFormat createVideoMediaFormat(final Context context, Uri videoUri) {

        // The output is AVC with a keyframe every 5 seconds at 30 fps, and the bitrate is derived
        // from the scaled size.
        MediaFormat outFormatVideo = new MediaFormat();
        Size videoSize = VideoUtils.extractSizeFromVideoUri(context, videoUri);
        // scale video size based on video resolution setting for class scope
        videoSize = scaleVideoSizeWithClassSettings(videoSize);
        int videoBitrateBPS = VideoUtils.calculateBitRateFromSize(videoSize);

        outFormatVideo.setInteger(MediaFormat.KEY_WIDTH, videoSize.getWidthAsInt());
        outFormatVideo.setInteger(MediaFormat.KEY_HEIGHT, videoSize.getHeightAsInt());
        outFormatVideo.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        outFormatVideo.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrateBPS);
        outFormatVideo.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        outFormatVideo.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        outFormatVideo.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return outFormatVideo;
    }

    /**
     * This scales by the shorter side and never enlarges. For example, 1280x720 at target 480
     * gives a factor of 0.667, so 853.33 truncates to 853 and then rounds up to 854, giving
     * 854x480. Parent sessions never read the class settings.
     */
    private static Size scaleVideoSizeWithClassSettings(Size videoSize) {
        // Scale video size based on resolution setting
        int width = Integer.valueOf(videoSize.getWidthAsInt());
        int height = Integer.valueOf(videoSize.getHeightAsInt());
        int minorSide = Math.min(width, height);

        // Parent sessions use 480
        int targetMinorSide = 480;
        Session   currentSession = Session.getInstance();
        if (!currentSession.isParentSession()) {
            switch (currentSession.getClassObject().getVideoSettings()) {
                case LOW:
                case MEDIUM:
                    targetMinorSide = 480;
                    break;
                case HIGH:
                    targetMinorSide = 720;
                    break;
                default:
                    targetMinorSide = 0;
                    break;
            }
        }
        float scaleFactor = 1;
        if (minorSide > targetMinorSide) {
            scaleFactor = (float) targetMinorSide / (float) minorSide;
        }
        int targetWidth = (int) (width * scaleFactor);
        int targetHeight = (int) (height * scaleFactor);

        // width and heights must be even
        if (targetWidth % 2 != 0) {
            targetWidth++;
        }

        if (targetHeight % 2 != 0) {
            targetHeight++;
        }

        videoSize = new Size(targetWidth, targetHeight);
        return videoSize;
    }
}
