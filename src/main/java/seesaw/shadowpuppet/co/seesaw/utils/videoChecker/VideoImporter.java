/*
 * Imports a picked video into a DraftItem. ProcessFileTask first turns the URI into a local file
 * path, VideoController2 probes that file, and its codecs are checked. A thumbnail is then made in
 * the background before the draft item is filled in and handed to the VideoImporterCallback. A
 * non-cancellable loading dialog covers the probe and thumbnail steps, and every outcome ends by
 * unlocking the activity's orientation. Failures show an alert and call
 * onVideoImporterFailedToImportVideo, while a cancelled file task only unlocks orientation.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.google.common.collect.Lists;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.home.utils.ProcessFileTask;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class VideoImporter {

    public interface VideoImporterCallback {
        void onVideoImporterDidImportVideo(DraftItem draftItem);
        void onVideoImporterFailedToImportVideo();
    }

    /**
     * Compared exactly against ffprobe's codec_name, so a stream with no codec_name counts as
     * unsupported.
     */
    public static List<String> VALID_VIDEO_CODEC = Lists.newArrayList("x264", "h264");
    public static List<String> VALID_AUDIO_CODEC = Lists.newArrayList("aac", "mp3");

    private Activity mActivity;
    /**
     * Created on the first import and reused afterwards, so the video settings chosen then stay
     * for this importer's later imports.
     */
    private VideoController2 mVideoChecker;
    /**
     * Replaced by each importVideo call and used by every callback that fires after it.
     */
    private VideoImporterCallback mCallback;

    public VideoImporter(Activity activity) {
        mActivity = activity;
    }

    private void handleVideoDraftItem(final DraftItem draftItem, final String localPath) {

        if (mVideoChecker == null) {
            Session session = Session.getInstance();

            // Parent sessions always use MEDIUM; otherwise the current class's settings apply.
            final MCClass.VideoSettings videoSettings = session.isParentSession() ?
                    MCClass.VideoSettings.MEDIUM :
                    session.getClassObject().getVideoSettings();

            mVideoChecker = new VideoController2(mActivity, videoSettings);
        }

        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(mActivity, "Processing...", null);
        // The user cannot dismiss the dialog, so it stays up until one of the callbacks below
        // closes it.
        materialDialog.setCancellable(false);

        mVideoChecker.getVideoInfo(localPath, new VideoController2.VideoController2VideoInfoCallback() {
            @Override
            public void onVideoController2DidCollectVideoInfo(final FFProbeOutput ffProbeOutput) {

                if (isVideoValid(ffProbeOutput)) {

                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                                    localPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {

                            materialDialog.dismiss();

                            if (bitmap == null) {

                                DialogUtils.showAlert(
                                        mActivity, "Invalid Video", "Failed to create video thumbnail.");

                                mCallback.onVideoImporterFailedToImportVideo();
                            } else {

                                draftItem.setPhotoImage(bitmap);
                                // isVideoValid already required exactly one video stream, so index
                                // 0 is that stream and supplies the stored width and height.
                                Stream stream = ffProbeOutput.getVideoStreams().get(0);
                                draftItem.videoSize = new Size(stream.width, stream.height);
                                // The cast drops the fraction, so 12.9 seconds is stored as 12.
                                draftItem.videoDuration = (long) ffProbeOutput.format.duration;
                                // Replaces the original URI string set in importVideo with the
                                // processed local file path.
                                draftItem.mainComponentUriString = localPath;
                                mCallback.onVideoImporterDidImportVideo(draftItem);
                            }

                            Utils.setActivityOrientationLocked(false, mActivity);
                        }
                    }.execute();

                } else {

                    materialDialog.dismiss();

                    Utils.setActivityOrientationLocked(false, mActivity);

                    DialogUtils.showAlert(mActivity, "Invalid Video",
                            "Sorry, we don't support this .MP4 video because of how it was encoded. Seesaw supports " +
                            ".MP4 videos using video codec x264 and audio codecs mp3 or aac. Please re-export your " +
                            "video and try again.");

                    mCallback.onVideoImporterFailedToImportVideo();
                }
            }

            @Override
            public void onVideoController2DidFailToLoadVideoInfo(String message) {
                materialDialog.dismiss();
                // The processed local copy is deleted before the error is shown.
                new File(localPath).delete();
                DialogUtils.showAlert(mActivity, "Import Error", message);
                Utils.setActivityOrientationLocked(false, mActivity);
                mCallback.onVideoImporterFailedToImportVideo();
            }
        });
    }

    /**
     * Accepts exactly one video stream coded x264 or h264, and any number of audio streams,
     * including none, each coded aac or mp3. For example, h264 with one aac track passes, while
     * h264 with an opus track fails, and so does a file with two video streams.
     */
    private static boolean isVideoValid(FFProbeOutput ffProbeOutput) {

        List<Stream> videoStreams = ffProbeOutput.getVideoStreams();
        List<Stream> audioStreams = ffProbeOutput.getAudioStreams();

        // Seesaw only supports video file with a single video stream
        if (videoStreams.size() != 1) {
            return false;
        }

        Stream videoStream = videoStreams.get(0);
        if (!VALID_VIDEO_CODEC.contains(videoStream.codecName)) {
            return false;
        }

        // Support if no audio stream is found
        if (audioStreams.size() > 0) {
            for (Stream audioStream : audioStreams) {
                if (!VALID_AUDIO_CODEC.contains(audioStream.codecName)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void importVideo(final DraftItem draftItem, Uri videoURI, VideoImporterCallback callback) {

        mCallback = callback;

        // Type and URI are set before processing; on success the URI string is later replaced by
        // the local path.
        draftItem.draftItemType = DraftItem.DraftItemType.Video;
        draftItem.mainComponentUriString = videoURI.toString();

        // On success the returned local path goes on to probing. On error the callback reports
        // failure, while cancel only unlocks orientation and calls no callback.
        ProcessFileTask processFileTask = new ProcessFileTask(mActivity,
                new Utils.AsyncTaskCallback<String>() {
                    @Override
                    public void success(String localPath) {
                        handleVideoDraftItem(draftItem, localPath);
                    }

                    @Override
                    public void error() {
                        Utils.setActivityOrientationLocked(false, mActivity);
                        mCallback.onVideoImporterFailedToImportVideo();
                    }

                    @Override
                    public void cancel() {
                        Utils.setActivityOrientationLocked(false, mActivity);
                    }
                });
        processFileTask.execute(draftItem);
    }
}
