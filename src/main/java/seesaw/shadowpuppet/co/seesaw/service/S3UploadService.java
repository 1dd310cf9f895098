/*
 * Uploads a local asset file in two phases and reports each stage on the app-wide EventBus as
 * AssetUploadEvent objects. startAssetUpload posts PENDING and asks the API for an upload request.
 * If the API call fails it posts FAILED; if it succeeds it enqueues an UPLOAD intent carrying that
 * response, the file path and a session key. The background job reads the intent in onHandleWork
 * and streams the file in handleAssetUpload, posting progress and then SUCCESS or FAILED. Every
 * job shares the static session key set through setSessionKey, and an upload keeps writing only
 * while the stored key still equals the one it was started with.
 */
package seesaw.shadowpuppet.co.seesaw.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

import com.google.common.eventbus.EventBus;

import seesaw.shadowpuppet.co.seesaw.model.API.RequestAssetResponse;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class S3UploadService extends JobIntentService {

    // Define a job ID that's unique within the app that distinguishes this job from all other jobs.
    static final int JOB_ID = UUID.randomUUID().hashCode();

    private static final String ACTION_UPLOAD = "seesaw.shadowpuppet.co.seesaw.service.action.UPLOAD";

    private static final String EXTRA_REQUEST_ASSET_RESPONSE = "seesaw.shadowpuppet.co.seesaw.service.extra.REQUEST_ASSET_RESPONSE";
    private static final String EXTRA_ASSET_PATH = "seesaw.shadowpuppet.co.seesaw.service.extra.ASSET_PATH";
    private static final String EXTRA_ASSET_SESSION_KEY = "seesaw.shadowpuppet.co.seesaw.service.extra.SESSION_KEY";
    /**
     * Shared by every upload thread; volatile so a change made through setSessionKey is seen by a
     * running job at its next chunk. While it is null, shouldProcessJob rejects every job.
     */
    private static volatile Integer mSessionKey;

    public S3UploadService() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents with any other action are ignored. A missing session-key extra becomes -1, which
        // matches only if the stored key is also -1.
        if (ACTION_UPLOAD.equals(intent.getAction())) {
            final RequestAssetResponse requestAssetResponse = (RequestAssetResponse) intent.getSerializableExtra(EXTRA_REQUEST_ASSET_RESPONSE);
            final String assetPath = intent.getStringExtra(EXTRA_ASSET_PATH);
            final int sessionKey = intent.getIntExtra(EXTRA_ASSET_SESSION_KEY, -1);
            handleAssetUpload(requestAssetResponse, assetPath, sessionKey);
        }
    }

    /**
     * Derives the extension from the path and delegates; the API is asked to prepare an upload for
     * that extension.
     */
    public static void startAssetUpload(Context context, String assetPath, int sessionKey) {
        final String fileExtension = FileUtils.getFileExtensionFromPath(assetPath);
        startAssetUpload(context, assetPath, sessionKey, fileExtension);
    }

    public static void startAssetUpload(Context context, String assetPath, int sessionKey, String fileExtension) {

        // PENDING is posted before any network call and has no S3 id yet, so listeners can show
        // the file as queued even if the request then fails.
        AppConfig.getInstance().getEventBus().post(new AssetUploadEvent(null, assetPath, AssetUploadEvent.PENDING));

        // The class id sent to the API is null when the session has no class object.
        MCClass mcClass = Session.getInstance().getClassObject() != null ? Session.getInstance().getClassObject() : null;
        NetworkAdaptor.requestAssetUpload(mcClass != null ? mcClass.classId : null, fileExtension, new NetworkAdaptor.APICallback<RequestAssetResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                AppConfig.getInstance().getEventBus().post(new AssetUploadEvent(null, assetPath, AssetUploadEvent.FAILED));
            }

            @Override
            public void success(RequestAssetResponse requestAssetResponse) {
                // The job receives everything it needs as serializable and primitive extras,
                // because onHandleWork reads them back later on the service's worker thread.
                Intent intent = new Intent(context, S3UploadService.class);
                intent.setAction(ACTION_UPLOAD);
                intent.putExtra(EXTRA_REQUEST_ASSET_RESPONSE, requestAssetResponse);
                intent.putExtra(EXTRA_ASSET_PATH, assetPath);
                intent.putExtra(EXTRA_ASSET_SESSION_KEY, sessionKey);
                S3UploadService.enqueueWork(context, S3UploadService.class, JOB_ID, intent);
            }
        });
    }

    public static void uploadCanvasAsset(Context context, CanvasAsset canvasAsset, int sessionKey) {
        String type = canvasAsset.type;
        // Types other than image and video upload nothing.
        // A video starts two independent uploads, one for the asset and one for the thumbnail.
        // Each gets its own PENDING and result events.
        switch (type) {
            case "image":
                S3UploadService.startAssetUpload(context, canvasAsset.getAssetUrl(), sessionKey);
                return;
            case "video":
                S3UploadService.startAssetUpload(context, canvasAsset.getAssetUrl(), sessionKey);
                S3UploadService.startAssetUpload(context, canvasAsset.getThumbnailUrl(), sessionKey);
                return;
        }
    }

    /**
     * Handle action Upload in the provided background thread with the provided
     * parameters.
     */
    private void handleAssetUpload(final RequestAssetResponse requestAssetResponse, final String assetPath, final int sessionKey) {
        // Declared before the try so the catch can report the bytes written so far and the finally
        // can close whatever was opened.
        byte[] buf = null;
        HttpURLConnection connection = null;
        URL url;
        OutputStream os = null;
        FileInputStream inputStream = null;
        File file = null;
        int bytesWrittenToOutputStream = 0;
        long lastIntervalProgressUpdateTime = 0;
        EventBus eventBus = AppConfig.getInstance().getEventBus();
        try {
            file = new File(assetPath);

            // URL, method and headers all come from the API's upload request, so that response
            // decides what is sent. This method adds only Content-Type, which is set after the
            // supplied headers and so replaces a header of the same name.
            url = new URL(requestAssetResponse.uploadRequest.url);
            final String assetName = file.getName();

            connection = (HttpURLConnection) url.openConnection();
            for (Map.Entry<String, String> header : requestAssetResponse.uploadRequest.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Content-Type", URLConnection.guessContentTypeFromName(assetName));
            connection.setRequestMethod(requestAssetResponse.uploadRequest.method);
            connection.setDoOutput(true);
            // Streams the body with a declared length equal to the file size, so the body is not
            // buffered in memory and exactly that many bytes must be written.
            connection.setFixedLengthStreamingMode(file.length());
            os = connection.getOutputStream();
            inputStream = new FileInputStream(file);
            // Reads 4 KB at a time; each chunk is a point where cancellation and progress are
            // checked.
            buf = new byte[1024 * 4];
            int numberOfBytesRead;
            while ((numberOfBytesRead = inputStream.read(buf)) != -1) {
                // If the session key was cleared or changed, the upload stops without posting any
                // event; the finally block still closes the streams and disconnects.
                if (!shouldProcessJob(sessionKey)) return;
                os.write(buf, 0, numberOfBytesRead);
                bytesWrittenToOutputStream += numberOfBytesRead;
                // lastIntervalProgressUpdateTime starts at 0, so the first chunk always posts
                // progress, and after that at most one update is posted per second. Example: a
                // 10,000-byte file read as 4096, 4096 and 1808 bytes within one second posts a
                // single update reporting 4096.
                if (System.currentTimeMillis() - lastIntervalProgressUpdateTime >= 1000) {
                    eventBus.post(new AssetUploadEvent(requestAssetResponse.assetS3Id, assetPath, AssetUploadEvent.UPLOAD_PROGRESS_UPDATED, bytesWrittenToOutputStream));
                    lastIntervalProgressUpdateTime = System.currentTimeMillis();
                }
            }
            os.flush();
            inputStream.close();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // posts FAILED. Reading the status waits for the server's reply.
            if (connection.getResponseCode() == 200) {
                eventBus.post(new AssetUploadEvent(requestAssetResponse.assetS3Id, assetPath, AssetUploadEvent.SUCCESS, bytesWrittenToOutputStream));
            } else {
                // codes != 200 mean that the response from the S3 upload API resulted in a failure,
                // so we post an upload event with a failed state.
                eventBus.post(new AssetUploadEvent(null, assetPath, AssetUploadEvent.FAILED, bytesWrittenToOutputStream));
            }
        } catch (IOException exception) {
            // Either the asset was not found at the given file URL or
            // the s3 request failed given some unexpected exception.
            eventBus.post(new AssetUploadEvent(null, assetPath, AssetUploadEvent.FAILED, bytesWrittenToOutputStream));
            exception.printStackTrace();
        } finally {
            // Runs on every exit, including the early cancellation return; close errors are
            // swallowed so they cannot replace the event already posted.
            closeQuietly(os);
            closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts null and discards any IOException raised while closing.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The stored Integer is unboxed and compared numerically with the job's key; a null stored key
     * never matches.
     */
    private boolean shouldProcessJob(int sessionKey) {
        return mSessionKey != null && mSessionKey == sessionKey;
    }

    /**
     * Setting a different key, or null, makes every running upload that was started with another
     * key stop at its next chunk.
     */
    public static void setSessionKey(Integer sessionKey) {
        mSessionKey = sessionKey;
    }

    /**
     * Status message posted on the EventBus, with no setters. The status is one of the four
     * constants below. The S3 id is set only on progress and success events and is null on PENDING
     * and FAILED. The three-argument constructor records a byte count of 0.
     */
    public static class AssetUploadEvent {

        public static final String UPLOAD_PROGRESS_UPDATED = "upload_progress_updated";
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String PENDING = "pending";

        private String mAssetS3Id;
        private String mAssetUploadStatus;
        private String mLocalFilePath;
        private int mBytesWrittenToOutputStream;


        AssetUploadEvent(String assetS3Id, String localFilePath, String assetUploadStatus) {
            init(assetS3Id, localFilePath, assetUploadStatus, 0);
        }

        AssetUploadEvent(String assetS3Id, String localFilePath, String assetUploadStatus, int bytesWritten) {
            init(assetS3Id, localFilePath, assetUploadStatus, bytesWritten);
        }

        private void init(String assetS3Id, String localFilePath, String assetUploadStatus, int bytesWritten) {
            mAssetS3Id = assetS3Id;
            mLocalFilePath = localFilePath;
            mAssetUploadStatus = assetUploadStatus;
            mBytesWrittenToOutputStream = bytesWritten;
        }

        public String getAssetS3Id() {
            return mAssetS3Id;
        }

        public String getAssetUploadStatus() {
            return mAssetUploadStatus;
        }

        public int getBytesWrittenToOutputStream() {
            return mBytesWrittenToOutputStream;
        }

        public String getLocalFilePath() {
            return mLocalFilePath;
        }


    }


}
