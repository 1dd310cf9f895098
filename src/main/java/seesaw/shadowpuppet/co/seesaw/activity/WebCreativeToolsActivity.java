package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.PermissionRequest;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.S3FileUpload;
import seesaw.shadowpuppet.co.seesaw.model.VideoInfoObject;
import seesaw.shadowpuppet.co.seesaw.service.S3UploadService;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ChooserUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.VideoTranscoderManager;
import seesaw.shadowpuppet.co.seesaw.utils.VideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptPreviewDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import me.drakeet.materialdialog.MaterialDialog;

public class WebCreativeToolsActivity extends AppCompatActivity implements WebCreativeToolsWebView.WebDrawingCanvasCallback {
    private static final String LOG_TAG = WebCreativeToolsActivity.class.getSimpleName();

    /**
     * These public keys name intent extras that onCreate reads on a fresh start.
     * ORIGINAL_PDF_FOR_UPLOAD_KEY, PLUS_FEATURE_ACCESS_KEY and INITIAL_SELECTED_TOOL_KEY are also
     * reused as keys in the saved instance state.
     */
    public static final String ORIGINAL_PDF_FOR_UPLOAD_KEY = "ORIGINAL_PDF_FOR_UPLOAD_KEY";
    public static final String IMAGES_FOR_BACKGROUNDS_KEY = "IMAGES_FOR_BACKGROUNDS_KEY";
    public static final String VIDEO_FOR_BACKGROUND_KEY = "VIDEO_FOR_BACKGROUND_KEY";
    public static final String VIDEO_URI_FOR_BACKGROUND_KEY = "VIDEO_URI_FOR_BACKGROUND_KEY";
    public static final String DID_FAIL_DASHBOARD_REQUEST_KEY = "DID_FAIL_DASHBOARD_REQUEST_KEY";
    public static final String PLUS_FEATURE_ACCESS_KEY = "PLUS_FEATURE_ACCESS";
    public static final String INITIAL_SELECTED_TOOL_KEY = "INITIAL_TOOL";
    public static final String CURRENT_SELECTED_TOOL_KEY = "CURRENT_TOOL";
    /**
     * Keys used only in the saved instance state written by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String FILE_UPLOAD_MAP_KEY = "FILE_UPLOAD_MAP";
    /**
     * PLUS_ACTIVATED_MESSAGE_ID_KEY carries the web view's message id into the upgrade screen's
     * intent, so it can be read again from the result data in onActivityResult.
     */
    private static final String PLUS_ACTIVATED_MESSAGE_ID_KEY = "PLUS_ACTIVATED_MESSAGE_ID_KEY";
    private static final String S3_UPLOAD_SERVICE_SESSION_KEY = "S3_UPLOAD_SERVICE_SESSION_KEY";
    private static final String PAGE_LIMITS_INFO_KEY = "PAGE_LIMITS_INFO_KEY";

    /**
     * Keys into the two-entry map that getAssetUploadsBytesInfo returns. The progress overlay and
     * the upload-timing log both read this map.
     */
    private static final String ASSETS_INFO_UPLOADED_BYTES_KEY = "ASSETS_INFO_UPLOADED_BYTES_KEY";
    private static final String ASSETS_INFO_TOTAL_BYTES_KEY = "ASSETS_INFO_TOTAL_BYTES_KEY";

    public static final String CREATIVE_TOOL_DRAWING_TOOL = "drawing";
    public static final String CREATIVE_TOOL_PHOTO_CAMERA = "photo_camera";
    public static final String CREATIVE_TOOL_VIDEO_CAMERA = "video_camera";
    public static final String CREATIVE_TOOL_LINK = "link";

    /**
     * Request code for ComposeVideoCameraActivity. onActivityResult uses it to find the recorded
     * video to answer mTakeVideoMessageId with.
     */
    private static final int TAKE_VIDEO_REQUEST_CODE = 164;

    /**
     * Sent as the response value whenever upgraded access is confirmed to the web view. When the
     * upgrade is declined, the boolean false is sent instead.
     */
    private static final String HAS_PLUS_ACCESS = "hasAccessToPlus";

    private WebCreativeToolsWebView mWebView;

    private MaterialDialog mProgressView;

    /**
     * A non-null value means Done was pressed and the web view is waiting for uploads to finish.
     * onUploadsFinished does nothing while this is null. It is cleared after the response is sent
     * or when the user cancels a failed upload.
     */
    private String mDonePressedMessageId;
    /**
     * Set by takeCanvasVideo and answered with the recorded video asset in onActivityResult. It is
     * reset at the end of every activity result, and when the video camera permission is denied.
     */
    private String mTakeVideoMessageId;

    /**
     * The item being composed. Its itemId is the SharedPreferences key for autosave data, so it
     * must be set before cleanupData or any autosave call runs.
     */
    private DraftItem mDraftItem;
    private PlusFeatureAccess mPlusFeatureAccess;
    private String mInitialCreativeTool;
    /**
     * Local path of a PDF being uploaded. When a success event arrives for this exact path, its S3
     * id is copied onto the draft's s3PdfAttachment.
     */
    private String mFilePathForPDFUpload;
    private ArrayList<String> mFilePathsForImageBackgrounds;
    /**
     * Video background for the canvas. It is sent to the web view as canvasVideoData when the
     * canvas data is built.
     */
    private CanvasAsset mCanvasAssetForVideoBackground;
    private String mCurrentCreativeTool;
    private VideoTranscoderManager mVideoTranscoderManager;
    /**
     * Stored by uploadFilesToCanvas. The picker flow reads whether the current page already has a
     * video, and the background task answers this object's message id and then sets the field to
     * null.
     */
    private WebCreativeToolsWebView.WebDrawingPageLimitsInfo mPageLimitsInfo;

    /**
     * True after a dashboard refresh fails. startPlusPromoActivity uses it to retry the refresh
     * when no promo screen is available.
     */
    private boolean mDidFailDashboardRequest;

    /**
     * Handle to the running dashboard refresh, kept only so onDestroy can cancel it.
     */
    private NetworkAdaptor.APICallback mRefreshDashboardCallback;
    private UpdateUploadProgressHandler mUpdateUploadProgressHandler;
    private LogUploadProgressHandler mLogAssetUploadInfoHandler;
    /**
     * The web view's most recent permission request. onRequestPermissionsResult grants or denies
     * it after the OS dialog closes.
     */
    private PermissionRequest mPermissionRequest;
    private HandleFilePickerAssetsTask mHandleFilePickerAssetsTask;

    /**
     * Upload state keyed by local file path. Only a "pending" event adds an entry; later events
     * update entries that already exist. The map is saved with the instance state, and cleanupData
     * deletes the files at its keys.
     */
    private HashMap<String, S3FileUpload> mFileUploadMap;
    /**
     * Hash of a random UUID made on a fresh start and restored after recreation. It is passed to
     * every upload call and to the web view's configure.
     */
    private int mS3UploadServiceSessionKey;

    /**
     * Both fields are set here because onCreate replaces mFileUploadMap only when restoring state.
     * The transcoder must exist before any picker or background video is transcoded.
     */
    public WebCreativeToolsActivity() {
        mFileUploadMap = new HashMap<>();
        mVideoTranscoderManager = new VideoTranscoderManager();
    }

    /**
     * Handles a file picker result in stages. It collects the URIs, rejects the whole batch if any
     * mimetype is unsupported, and drops videos that cannot be added. It may transcode the one
     * accepted video, then hands all remaining assets to HandleFilePickerAssetsTask, which uploads
     * them and answers the web view. The failure flags gathered here are passed to the task so it
     * can pick one alert to show.
     */
    private void addFilePickerFilesToCanvas(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        // Starts as true when some selected item had no URI. The rest of the batch is still
        // processed.
        boolean failedToAddAllAssets = retrieveUrisFromData(intent, uris);

        // Fail early if an asset with an invalid mimetype was added.
        String invalidMimetype = validateMimeTypesForUris(uris);
        // The returned string lists every allowed mimetype, not the type that failed. That list is
        // what the alert shows.
        if (invalidMimetype != null) {
            String errorMessage = getString(R.string.file_picker_upload_failed_invalid_assets_message, invalidMimetype);
            DialogUtils.showAlert(this, getString(R.string.file_picker_upload_failed_title), errorMessage);
            return;
        }

        // Fail early if there are no valid assets to be added.
        if (uris.size() == 0) {
            DialogUtils.showAlert(this, getString(R.string.file_picker_upload_failed_title),
                    getString(R.string.file_picker_upload_failed_message));
            return;
        }

        boolean addingVideo = false;
        Uri videoToTranscode = null;
        boolean showAlreadyHasVideoAlertMessage = false;
        boolean showVideoTooLongAlert = false;
        boolean showFileSizeTooBigAlert = false;
        List<Uri> invalidUris = new ArrayList<>();
        // Seeded from the page. If the page already has a video, every picked video is rejected
        // with the already-has-video flag. Otherwise only the first video that passes validation
        // is accepted. For example, picking two valid videos for an empty page accepts the first
        // and rejects the second through the addingVideo branch.
        addingVideo = mPageLimitsInfo.currentPageHasVideo();
        // Only videos are checked in this loop. Images pass through untouched and are checked
        // later when their type is read.
        for (Uri uri : uris) {
            ContentResolver cR = getContentResolver();
            String mimeType = cR.getType(uri);
            if (FileUtils.isMimeTypeVideo(mimeType)) {
                if (addingVideo) {
                    invalidUris.add(uri);
                    showAlreadyHasVideoAlertMessage = true;
                } else {
                    // Check if the video can be added to the page.
                    VideoUtils.VideoConstraintExceededType validationError = VideoUtils.getConstraintExceededTypeFromUri(this, uri);
                    // DURATION and SIZE each reject the video and set their own alert flag. ERROR
                    // rejects it and sets the generic failure flag. NONE accepts it as the single
                    // video to transcode.
                    switch (validationError) {
                        case DURATION:
                            invalidUris.add(uri);
                            showVideoTooLongAlert = true;
                            break;
                        case SIZE:
                            invalidUris.add(uri);
                            showFileSizeTooBigAlert = true;
                            break;
                        case NONE:
                            addingVideo = true;
                            videoToTranscode = uri;
                            break;
                        case ERROR:
                            invalidUris.add(uri);
                            failedToAddAllAssets = true;
                            break;
                    }
                }
            }
        }
        // Rejected URIs are removed after the loop, so the list is not changed while it is being
        // iterated.
        uris.removeAll(invalidUris);

        List<FilePickerAssetUploadInfo> assetUploadInfos = new ArrayList<>();
        // The video is transcoded only when the manager reports it can handle the URI. Otherwise
        // the video is typed as VIDEO_URI below and copied to the cache as it is inside the task.
        if (videoToTranscode != null && VideoTranscoderManager.canTranscodeUri(this, videoToTranscode)) {
            // Transcode the video before adding the assets.
            Uri finalVideoToTranscode = videoToTranscode;
            boolean finalShowAlreadyHasVideoAlertMessage = showAlreadyHasVideoAlertMessage;
            boolean finalFailedToAddAllAssets = failedToAddAllAssets;
            boolean finalShowVideoTooLongAlert = showVideoTooLongAlert;
            boolean finalShowFileSizeTooBigAlert = showFileSizeTooBigAlert;
            transcodeVideoAtUri(videoToTranscode, new VideoTranscodeCallback() {
                @Override
                public void success(String videoPath, String videoThumbnailPath) {
                    // Create upload info for all assets, so that the background task can add them synchronously.
                    for (Uri assetUri : uris) {
                        FilePickerAssetUploadInfo assetUploadInfo;
                        if (assetUri.equals(finalVideoToTranscode)) {
                            assetUploadInfo = new FilePickerAssetUploadInfo(assetUri, videoPath, videoThumbnailPath);
                        } else {
                            assetUploadInfo = new FilePickerAssetUploadInfo(WebCreativeToolsActivity.this, assetUri);
                        }
                        assetUploadInfos.add(assetUploadInfo);
                    }
                    mHandleFilePickerAssetsTask = new HandleFilePickerAssetsTask(WebCreativeToolsActivity.this, assetUploadInfos,
                            finalShowAlreadyHasVideoAlertMessage, finalShowVideoTooLongAlert, finalFailedToAddAllAssets, finalShowFileSizeTooBigAlert);
                    mHandleFilePickerAssetsTask.execute();
                }

                @Override
                public void failure(String message) {
                    // On transcode failure the task runs with assetUploadInfos still empty and
                    // only the generic failure flag set. No asset from this pick, images included,
                    // is uploaded, and the web view receives an empty assets array.
                    mHandleFilePickerAssetsTask = new HandleFilePickerAssetsTask(WebCreativeToolsActivity.this, assetUploadInfos,
                        false, false, true, false);
                    mHandleFilePickerAssetsTask.execute();
                }
            });
        } else {
            // Without transcoding, each remaining URI is typed from its content-resolver mimetype
            // inside FilePickerAssetUploadInfo.
            for (Uri assetUri : uris) {
                assetUploadInfos.add(new FilePickerAssetUploadInfo(WebCreativeToolsActivity.this, assetUri));
            }
            // Add files in the background to avoid blocking UI thread
            mHandleFilePickerAssetsTask =
                    new HandleFilePickerAssetsTask(this, assetUploadInfos, showAlreadyHasVideoAlertMessage, showVideoTooLongAlert,
                            failedToAddAllAssets, showFileSizeTooBigAlert);
            mHandleFilePickerAssetsTask.execute();
        }
    }

    /**
     * Guava's Iterables.all is true for an empty collection, so Done with nothing tracked is
     * answered at once. An entry that is null or has any status other than "success" makes the
     * result false.
     */
    private boolean allUploadsDidSucceed() {
        return Iterables.all(mFileUploadMap.values(),
                (upload) -> upload != null && Objects.equals(upload.getUploadStatus(), "success"));
    }

    /**
     * Runs on a fresh start and on every exit path: exit, start over, direct upload completion and
     * the finished-item result. It removes this draft's autosave, deletes every local file keyed
     * in the upload map, empties the map and unsets the service's session key. mDraftItem must
     * already be set because the autosave key comes from it.
     */
    private void cleanupData() {
        clearAutoSaveData();
        for (String keyString : mFileUploadMap.keySet()) {
            File file = new File(keyString);
            FileUtils.deleteRecursive(file);
        }
        mFileUploadMap.clear();
        S3UploadService.setSessionKey(null);
        Session.getInstance().clearSessionDebugLastCreativeToolsStateKey();
    }

    /**
     * Removes only this draft's entry. Autosave for other item ids stays in the same preferences
     * file.
     */
    private void clearAutoSaveData() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        sharedPref
                .edit()
                .remove(mDraftItem.itemId)
                .apply();
    }

    /**
     * Returns an empty JSON object when no person is in the session, so the web view always
     * receives an account object.
     */
    private JSONObject getAccountInfo() {
        Person person = Session.getInstance().getPerson();
        HashMap<String, String> accountInfo = new HashMap<>();
        if (person != null) {
            accountInfo.put("currentRole", getUserCurrentRole());
            accountInfo.put("personId", person.personId);
        }

        return new JSONObject(accountInfo);
    }

    /**
     * Returns statuses in the map's iteration order. An entry with no status adds null, which
     * matches neither "pending" nor "failed" in the checks that use this list.
     */
    private ArrayList<String> getAllUploadStatuses() {
        ArrayList<String> uploadStatuses = new ArrayList<>();
        for (Map.Entry<String, S3FileUpload> entry : mFileUploadMap.entrySet()) {
            uploadStatuses.add(entry.getValue().getUploadStatus());
        }
        return uploadStatuses;
    }

    /**
     * Sums bytes across all tracked uploads. For example, entries with 300 of 1000 bytes and 1000
     * of 800 bytes give uploaded 1300 and expected 1800. The max below keeps uploaded/total at or
     * below 1; a lone entry with 900 of 800 bytes reports a total of 900.
     */
    private Map<String, Integer> getAssetUploadsBytesInfo() {
        int totalUploadedBytes = 0;
        int totalExpectedBytes = 0;
        for (Map.Entry<String, S3FileUpload> entry : mFileUploadMap.entrySet()) {
            S3FileUpload upload = entry.getValue();
            totalUploadedBytes += upload.getUploadProgressInBytes();
            totalExpectedBytes += upload.getFileSizeInBytes();
        }
        // If more bytes were uploaded than expected, use the uploaded amount as the total.
        totalExpectedBytes = Math.max(totalUploadedBytes, totalExpectedBytes);

        Map<String, Integer> assetsInfo = new HashMap<>();
        assetsInfo.put(ASSETS_INFO_UPLOADED_BYTES_KEY, totalUploadedBytes);
        assetsInfo.put(ASSETS_INFO_TOTAL_BYTES_KEY, totalExpectedBytes);
        return assetsInfo;
    }

    /**
     * Reads the Gson JSON stored under the draft's itemId. Returns null when nothing has been
     * autosaved for this item.
     */
    private AutoSaveData getAutoSaveData() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String jsonString =  sharedPref.getString(mDraftItem.itemId, null);
        return jsonString != null ? new Gson().fromJson(jsonString, AutoSaveData.class) : null;
    }

    /**
     * Produces one {"imgUrl": path} object per background image path, in the intent's order, using
     * the local paths as given.
     */
    private JSONArray getBackgroundImageJson() throws JSONException {
        JSONArray imageJson = new JSONArray();
        for (String imageFilePath: mFilePathsForImageBackgrounds) {
            JSONObject entry = new JSONObject();
            entry.put("imgUrl", imageFilePath);
            imageJson.put(entry);
        }
        return imageJson;
    }

    private HashMap<String, String> getFileUploadMapForWebView() {
        // Transform uploaded files map to version expected by the web view.
        HashMap<String, String> fileUploadMapForWebView = new HashMap<>();
        Set<Map.Entry<String, S3FileUpload>> entrySet = mFileUploadMap.entrySet();
        for (Map.Entry<String, S3FileUpload> entry: entrySet) {
            String filePath = "file://" + entry.getKey();
            String s3Id = entry.getValue().getS3Id();
            fileUploadMapForWebView.put(filePath, s3Id);
        }

        return fileUploadMapForWebView;
    }

    /**
     * Only multipageAccess is forwarded. Null is returned when no access object was supplied, and
     * getCanvasDataJson then leaves out the plusFeaturesAccess key.
     */
    private JSONObject getPlusFeatureAccessJson() throws JSONException {
        if (mPlusFeatureAccess != null) {
            JSONObject plusAccessJson = new JSONObject();
            plusAccessJson.put("multipageAccess", new JSONObject(mPlusFeatureAccess.multipageAccess));
            return plusAccessJson;
        }
        return null;
    }

    /**
     * CLASSROOM and STUDENT sessions both report "student". Any session type not listed leaves the
     * empty string.
     */
    private String getUserCurrentRole() {
        String currentRole = "";
        switch (Session.getInstance().getSessionType()) {
            case PARENT:
                currentRole = "parent";
                break;
            case TEACHER:
                currentRole = "teacher";
                break;
            case CLASSROOM:
            case STUDENT:
                currentRole = "student";
                break;
        }

        return currentRole;
    }

    /**
     * The web view's configure is held back until the background video is handled, so the canvas
     * data already includes mCanvasAssetForVideoBackground when the page asks for it. On failure,
     * configure still runs, but only after the user dismisses the alert.
     */
    private void handleInitialLoadCanvasVideoAtUri(Uri videoUri) {
        FunctionUtils.SimpleCallback failureCallback = () -> {
            // Set up alert listener, which continues the flow of events for this Activity.
            DialogUtils.showAlert(WebCreativeToolsActivity.this, getString(R.string.cannot_add_video_error_title),
                    getString(R.string.cannot_add_video_error_message),
                    view -> mWebView.configure(WebCreativeToolsActivity.this, mS3UploadServiceSessionKey));
        };

        // The transcode path writes a new mp4 and a thumbnail and starts that upload. The fallback
        // copies the original video to the cache and starts its upload there, throwing if the copy
        // fails.
        if (VideoTranscoderManager.canTranscodeUri(this, videoUri)) {
            transcodeVideoAtUri(videoUri, new VideoTranscodeCallback() {
                @Override
                public void failure(String message) {
                    failureCallback.apply();
                }

                @Override
                public void success(String videoPath, String videoThumbnailPath) {
                    mCanvasAssetForVideoBackground =
                            new CanvasAsset(videoPath, videoThumbnailPath, CanvasAsset.VideoOrigin.FILE_UPLOAD, true);
                    S3UploadService.uploadCanvasAsset(WebCreativeToolsActivity.this, mCanvasAssetForVideoBackground, mS3UploadServiceSessionKey);
                    mWebView.configure(WebCreativeToolsActivity.this, mS3UploadServiceSessionKey);
                }
            });
        } else {
            try {
                mCanvasAssetForVideoBackground = startVideoAssetUploadFromUri(videoUri);
                mWebView.configure(WebCreativeToolsActivity.this, mS3UploadServiceSessionKey);
            } catch (Exception e) {
                failureCallback.apply();
                e.printStackTrace();
            }
        }
    }

    private boolean hasPressedDoneButton() {
        return mDonePressedMessageId != null;
    }

    /**
     * Logs at most once per Done press, because the handler is dropped after logging. The exit
     * paths pass cancelledEarly as true; a successful finish passes false.
     */
    private void logAssetUploadsInfoIfNeeded(boolean cancelledEarly) {
        if (mLogAssetUploadInfoHandler != null) {
            Map<String, Integer> finalAssetsInfo = getAssetUploadsBytesInfo();
            mLogAssetUploadInfoHandler.log(cancelledEarly, finalAssetsInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY),
                    finalAssetsInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY));
            mLogAssetUploadInfoHandler = null;
        }
    }

    /**
     * Upload events arrive while the user is still editing, so this returns early unless Done was
     * pressed. It stops the progress overlay, then either answers the Done message or shows a
     * retry/cancel alert. Retry keeps the message id so the next completion answers it. Cancel
     * clears the id so later events answer nothing.
     */
    private void onUploadsFinished(boolean finishedSuccessfully) {
        if (!hasPressedDoneButton()) {
            return;
        }

        if (mUpdateUploadProgressHandler != null) {
            mUpdateUploadProgressHandler.finishUpdatingProgress();
            mUpdateUploadProgressHandler = null;
        }

        if (finishedSuccessfully) {
            logAssetUploadsInfoIfNeeded(false);
            mWebView.respondToAction(mDonePressedMessageId, new JSONObject(getFileUploadMapForWebView()));
            mDonePressedMessageId = null;
        } else {
            DialogUtils.showAlert(this, getString(R.string.asset_upload_failed_title), getString(R.string.asset_upload_failed_message),
                    getString(R.string.retry), view -> {
                        // Restart the spinner to show progress.
                        showUpdateUploadProgressSpinner();
                        retryFailedUploads();
                    },
                    getString(R.string.cancel), view -> mDonePressedMessageId = null, false);
        }
    }

    /**
     * The stored message is answered only after the session has merged fresh dashboard info and
     * the new feature access has been pushed to the web view. On failure the flag is set, so the
     * next promo request retries. The spinner is hidden in both cases.
     */
    private void refreshDashboardInfoAndContinue(final String plusActivatedMessageId) {
        mRefreshDashboardCallback = Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
            @Override
            public void sessionWillMergeDashboardInfo() {
            }

            @Override
            public void sessionDidMergeDashboardInfo() {
                mDidFailDashboardRequest = false;
                showProgressSpinner(false);
                try {
                    // Update current Plus feature access.
                    mPlusFeatureAccess = Session.getInstance().getPlusFeatureAccess();
                    mWebView.onPlusStatusUpdated(getPlusFeatureAccessJson());
                    mWebView.respondToAction(plusActivatedMessageId, HAS_PLUS_ACCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
                showProgressSpinner(false);
                mDidFailDashboardRequest = true;
                DialogUtils.showErrorMessage(WebCreativeToolsActivity.this, getString(R.string.network_error_message));
            }
        });
    }

    /**
     * Reads items one by one only when ClipData holds more than one. A single selection is read
     * from getData even if ClipData has one item. URIs are appended to the caller's list. The
     * return value is true if any item or the single data URI was null.
     */
    private boolean retrieveUrisFromData(Intent data, List<Uri> uris) {
        // Get the Uris of the selected file(s); returns true if any of them could not be retrieved.
        boolean failedToRetrieveAllUris = false;
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 1) {
            // Handle opening multiple files at once.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    uris.add(uri);
                } else {
                    failedToRetrieveAllUris = true;
                }
            }
        } else {
            // Handle opening a single file.
            Uri uri = data.getData();
            if (uri != null) {
                uris.add(uri);
            } else {
                failedToRetrieveAllUris = true;
            }
        }

        return failedToRetrieveAllUris;
    }

    /**
     * Loops over a copy of the map and resubmits only the entries marked "failed", under the same
     * session key and local path. Their new events then update those same map entries.
     */
    private void retryFailedUploads() {
        Map<String, S3FileUpload> uploadClone = new HashMap<>(mFileUploadMap);
        for (Map.Entry<String, S3FileUpload> entry : uploadClone.entrySet()) {
            if (entry.getValue().getUploadStatus().equals("failed")) {
                String localFilePath = entry.getKey();
                S3UploadService.startAssetUpload(this, localFilePath, mS3UploadServiceSessionKey);
            }
        }
    }

    /**
     * Takes the baseline at the moment Done is pressed: start time, bytes and asset count. It does
     * this only when the feature flag is on and at least one upload is tracked; otherwise no log
     * is written later.
     */
    private void setupLogAssetUploadsHandlerIfNeeded() {
        final boolean logCanvasAssetsUploadProgress =
                FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("log-canvas-assets-upload-progress");
        int assetCount = mFileUploadMap.size();
        if (logCanvasAssetsUploadProgress && assetCount > 0) {
            long startTime = System.currentTimeMillis();
            Map<String, Integer> initialAssetsInfo = getAssetUploadsBytesInfo();
            int initialUploadedBytes = initialAssetsInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY);
            int initialTotalBytes = initialAssetsInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY);

            mLogAssetUploadInfoHandler = new LogUploadProgressHandler(startTime, initialUploadedBytes, initialTotalBytes, assetCount);
        }
    }

    /**
     * Any existing handler is finished first, so only one progress runnable keeps posting. The new
     * handler shows the overlay at once with the current fraction.
     */
    private void showUpdateUploadProgressSpinner() {
        if (mUpdateUploadProgressHandler != null) {
            mUpdateUploadProgressHandler.finishUpdatingProgress();
        }
        mUpdateUploadProgressHandler = new UpdateUploadProgressHandler(this);
        mUpdateUploadProgressHandler.startUpdatingProgress();
    }

    /**
     * Uses the draft's own intent settings. The generic-video extra makes the camera return a file
     * path, which onActivityResult reads under TAKE_VIDEO_REQUEST_CODE.
     */
    private void startComposeVideoCameraActivity() {
        // Start video camera generic activity.
        Intent intent = new Intent(WebCreativeToolsActivity.this, ComposeVideoCameraActivity.class);
        ComposeItemUtils.configIntent(intent, mDraftItem);
        intent.putExtra("GENERIC_VIDEO_REQUEST_KEY", true);
        startActivityForResult(intent, TAKE_VIDEO_REQUEST_CODE);
    }

    /**
     * The image is saved to the cache first and uploaded from that cache path, so the map key and
     * the asset path agree. Returns null when the save fails, which the background task counts as
     * a failure.
     */
    private CanvasAsset startImageAssetUploadFromUri(Uri imageUri) {
        // Create upload info for image.
        CanvasAsset canvasAsset = null;
        String compressedPath = FileUtils.saveImageUriToCache(this, imageUri);
        if (compressedPath != null) {
            canvasAsset = new CanvasAsset(compressedPath, false);
            S3UploadService.uploadCanvasAsset(this, canvasAsset, mS3UploadServiceSessionKey);
        }
        return canvasAsset;
    }

    /**
     * Copies the video to the cache and starts its upload there. Copy errors surface as
     * IOException, which every caller catches.
     */
    private CanvasAsset startVideoAssetUploadFromUri(Uri videoUri) throws IOException {
        // Save the video to the cache and start uploading it as a canvas asset.
        VideoInfoObject videoInfo = VideoUtils.saveVideoToCacheAtUri(this, videoUri);
        CanvasAsset canvasAsset = new CanvasAsset(videoInfo, CanvasAsset.VideoOrigin.FILE_UPLOAD, false);
        S3UploadService.uploadCanvasAsset(this, canvasAsset, mS3UploadServiceSessionKey);
        return canvasAsset;
    }

    /**
     * Writes to a new cache path made for video/mp4. If the thumbnail cannot be made, the callback
     * receives failure, so success always delivers both a video path and a thumbnail path.
     */
    private void transcodeVideoAtUri(Uri videoUri, VideoTranscodeCallback transcodeCallback) {
        String targetPath = FileUtils.createCachePath(this, "video/mp4");
        mVideoTranscoderManager.startTranscode(this, videoUri, targetPath, new VideoTranscoderManager.VideoTranscoderCallback() {
            @Override
            public void onFailure(String message) {
                transcodeCallback.failure(message);
            }

            @Override
            public void onSuccess(String videoPath) {
                try {
                    String videoThumbnailPath = VideoUtils.saveThumbnailForVideoToCache(videoPath);
                    transcodeCallback.success(videoPath, videoThumbnailPath);
                } catch (Exception e) {
                    transcodeCallback.failure("Could not generate thumbnail");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Video types are allowed only when the enable-canvas-video flag is on. Returns null if every
     * URI's mimetype is in the allowed set, and the whole allowed array as soon as one is not. A
     * URI whose type resolves to null is not in the set, so it fails the check.
     */
    private String[] validateAddedUris(List<Uri> uris) {
        // If video is enabled add full mimetype list to check against.
        String[] mimeTypesToCheck = Constants.SUPPORTED_IMAGE_TYPES;
        boolean enableVideo = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-canvas-video");
        if (enableVideo) {
            mimeTypesToCheck = com.google.android.gms.common.util.ArrayUtils.concat(Constants.SUPPORTED_VIDEO_TYPES, Constants.SUPPORTED_IMAGE_TYPES);
        }
        HashSet<String> mimetypeSet = Sets.newHashSet(mimeTypesToCheck);
        boolean allValid = true;
        for (Uri uri : uris) {
            ContentResolver cR = getContentResolver();
            String mimeType = cR.getType(uri);
            if (!mimetypeSet.contains(mimeType)) {
                allValid = false;
                break;
            }
        }

        return allValid ? null : mimeTypesToCheck;
    }

    /**
     * Joins the allowed types for the alert text. For example, {"image/png", "image/jpeg"} builds
     * "image/png, image/jpeg, ", and deleting the character at length - 2 removes the last comma,
     * leaving "image/png, image/jpeg " with one trailing space.
     */
    private String validateMimeTypesForUris(List<Uri> uris) {
        // Check files for valid Mimetypes.
        String[] validMimeTypes = validateAddedUris(uris);
        if (validMimeTypes != null) {
            StringBuilder mimetypesString = new StringBuilder();
            for (String mimeType: validMimeTypes) {
                mimetypesString.append(mimeType).append(", ");
            }
            mimetypesString.deleteCharAt(mimetypesString.length() - 2);
            return mimetypesString.toString();
        } else {
            return null;
        }
    }

    /**
     * Stores the message id so that a later upload completion can answer it, and starts the timing
     * log first so its baseline is the moment Done was pressed. If everything has already
     * succeeded, including the case of no uploads, it answers at once. Otherwise it shows the
     * overlay when anything is tracked and resubmits failed uploads. Pending uploads finish
     * through handleAssetUploadEvent.
     */
    @Override
    public void didPressDoneButton(final String messageId) {
        mDonePressedMessageId = messageId;
        setupLogAssetUploadsHandlerIfNeeded();
        if (allUploadsDidSucceed()) {
            onUploadsFinished(true);
        } else {
            if (mFileUploadMap.size() > 0) {
                // Show upload progress spinner.
                showUpdateUploadProgressSpinner();
            }
            // Check if any uploads have failed and attempt retry.
            boolean anyFailedUploads = Iterables.any(getAllUploadStatuses(), (status) -> Objects.equals(status, "failed"));
            if (anyFailedUploads) {
                retryFailedUploads();
            }
        }
    }

    @Override
    public void didPressSaveDraftButton(final String messageId) {
        // After the draft alert is confirmed, or skipped, this runs the same Done flow with the
        // same message id.
        DraftUtils.showClassCodeDraftAlertOrContinue(this, () -> didPressDoneButton(messageId));
    }

    @Override
    public void didReceiveUnknownAction() {
        DialogUtils.showAlert(this, getString(R.string.creative_tools_update_alert_title),
                getString(R.string.creative_tools_update_alert_message));
    }

    @Override
    public void exitCreativeTools() {
        logAssetUploadsInfoIfNeeded(true);
        cleanupData();
        finish();
    }

    /**
     * The upload data is written into the draft and its files are cached before the next step is
     * chosen. Upload runs ComposeItemSession with cleanupData as its completion. Tagging and
     * Folder start activities whose results come back to onActivityResult. Any other step does
     * nothing here.
     */
    @Override
    public void finishDraftingItemWithUploadData(WebCollectionUploadData uploadData) {
        mDraftItem.setCollectionUploadDataAndSaveFilesToCache(uploadData);
        mDraftItem.isDraft = uploadData.isDraft;
        ComposeItemSession.ComposeItemStep nextStep =
                ComposeItemSession.findNextStep(mDraftItem, ComposeItemSession.ComposeItemStep.Compose);
        if (nextStep == ComposeItemSession.ComposeItemStep.Upload) {
            ComposeItemSession.uploadItem(mDraftItem, this, this::cleanupData);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Tagging) {
            Intent intent = new Intent(this, TagStudentActivity.class);
            intent.putExtra("DRAFT_ITEM", mDraftItem);
            startActivityForResult(intent, Constants.REQUEST_CODE_TAG_STUDENT_RESULT);
        } else if (nextStep == ComposeItemSession.ComposeItemStep.Folder) {
            Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDERS_AND_SKILLS, null);
            intent.putExtra("DRAFT_ITEM", mDraftItem);
            startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT);
        }
    }

    @Override
    public void followExternalLink(Uri uri) {
        Session.getInstance().setSessionDebugLastCreativeToolsStateKey(Session.DebugInfoCreativeToolsState.OPEN_EXTERNAL_LINK);
        ChooserUtils.openLinkAtUri(this, uri, true);
    }

    /**
     * Builds the configuration the web view loads at start-up. Autosave fields, the cached item,
     * background images, video data, prompt info and the current tool are added only when present,
     * so the page must cope with missing keys.
     */
    @Override
    public JSONObject getCanvasDataJson() throws JSONException {
        final FeatureFlagManager flagManager = FeatureFlagManager.getInstance();

        // Add relevant data to JSON object
        JSONObject canvasData = new JSONObject();
        canvasData.put("featureFlags", new JSONObject(flagManager.getRawFeatureFlags()));
        canvasData.put("enableDrawingCanvasAutosave",
                flagManager.evaluateFlagForBooleanFeature("enable-drawing-canvas-autosave"));
        canvasData.put("initialCreativeTool", mInitialCreativeTool);
        canvasData.put("account", getAccountInfo());
        canvasData.put("showSaveAsDraft", DraftUtils.canShowDraftButton(mDraftItem.attachmentType != null));

        // getPlusFeatureAccessJson is called twice, building a new object each time.
        if (getPlusFeatureAccessJson() != null) {
            canvasData.put("plusFeaturesAccess", getPlusFeatureAccessJson());
        }

        AutoSaveData autosaveData = getAutoSaveData();
        if (autosaveData != null) {
            if (autosaveData.mAutoSavePagesData != null) {
                canvasData.put("autosavedPagesDataArray", new JSONArray(autosaveData.mAutoSavePagesData));
            }
            if (autosaveData.mAutoSaveCompositeImageURLs != null) {
                canvasData.put("autosavedCompositeImageURLs", new JSONObject(autosaveData.mAutoSaveCompositeImageURLs));
            }
            if (autosaveData.mAutoSaveCurrentPageId != null) {
                canvasData.put("autosavedCurrentPageId", autosaveData.mAutoSaveCurrentPageId);
            }
            if (autosaveData.mAutosaveCompositeImageScaleMappings != null) {
                canvasData.put("autosavedCompositeImageScaleMappings", new JSONObject(autosaveData.mAutosaveCompositeImageScaleMappings));
            }
        }

        // The full item JSON is sent only when the draft has cached pages to restore.
        if (mDraftItem.getPagesJsonStringFromCache() != null) {
            canvasData.put("item", mDraftItem.getItemJson());
        }

        if (mFilePathsForImageBackgrounds != null) {
            canvasData.put("imagesForFullScreenBackground", getBackgroundImageJson());
        }

        // Falls back to "hd" when the session has no class object. Otherwise the class's
        // videoSettings value is passed through as it is.
        String videoResolution = (Session.getInstance().getClassObject() == null) ? "hd" :
                Session.getInstance().getClassObject().videoSettings;
        canvasData.put("videoResolution", videoResolution);

        // If the video asset cannot be converted to JSON, only canvasVideoData is left out; the
        // rest of the payload is still returned.
        if (mCanvasAssetForVideoBackground != null) {
            try {
                canvasData.put("canvasVideoData", mCanvasAssetForVideoBackground.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mDraftItem.inResponseToPrompt != null) {
            canvasData.put("promptInfo", mDraftItem.getPromptInfoJson());
        }

        if (mCurrentCreativeTool != null) {
            canvasData.put("currentCreativeTool", mCurrentCreativeTool);
        }

        return canvasData;
    }

    /**
     * Event-bus subscriber. The work is moved to the UI thread, so the map and the web view are
     * touched only there. Only "pending" adds an entry. "success", "failed" and progress events
     * change an entry only if one exists, so an event for a path never seen as pending is not
     * tracked. After each event, if no status is pending, onUploadsFinished decides the outcome.
     */
    @com.google.common.eventbus.Subscribe
    public void handleAssetUploadEvent(final S3UploadService.AssetUploadEvent assetUploadEvent){
        runOnUiThread(() -> {
            // Update the HashMap which stores the files to be uploaded.
            String localFilePath = assetUploadEvent.getLocalFilePath();
            File file = new File(localFilePath);
            // Each event builds a fresh record from its status, its S3 id, the file's current
            // length and the bytes written so far.
            S3FileUpload s3FileUpload =
                    new S3FileUpload(assetUploadEvent.getAssetUploadStatus(), assetUploadEvent.getAssetS3Id(), file.length(),
                            assetUploadEvent.getBytesWrittenToOutputStream());

            // Handle success/failure of the service.
            switch (assetUploadEvent.getAssetUploadStatus()) {
                case "success":
                    if (mFileUploadMap.containsKey(localFilePath)) {
                        mFileUploadMap.put(localFilePath, s3FileUpload);
                    }

                    // The PDF's S3 id is captured whether or not the path is in the map.
                    if (assetUploadEvent.getLocalFilePath().equals(mFilePathForPDFUpload)) {
                        mDraftItem.s3PdfAttachment.s3Id = assetUploadEvent.getAssetS3Id();
                    }
                    break;
                case "pending":
                    mFileUploadMap.put(localFilePath, s3FileUpload);
                    break;
                case "failed":
                    if (mFileUploadMap.containsKey(localFilePath)) {
                        mFileUploadMap.put(localFilePath, s3FileUpload);
                    }
                    Log.e(LOG_TAG, "Upload failed: " + localFilePath);
                    break;
                case "upload_progress_updated":
                    // A progress event changes only the byte count of the existing record, keeping
                    // its status and S3 id.
                    if (mFileUploadMap.containsKey(localFilePath)) {
                        S3FileUpload fileToUpdate = mFileUploadMap.get(localFilePath);
                        fileToUpdate.setUploadProgressInBytes(assetUploadEvent.getBytesWrittenToOutputStream());
                    }
                    break;
            }

            // Check to see if any items are still uploading.
            boolean anyPendingUploads = Iterables.any(getAllUploadStatuses(), (status) -> Objects.equals(status, "pending"));
            if (anyPendingUploads) {
                // Still waiting to upload...
                return;
            }

            onUploadsFinished(allUploadsDidSucceed());
        });
    }

    /**
     * The request is stored so onRequestPermissionsResult can answer it. The OS permission asked
     * for depends on the resources: video plus audio, video only, or audio only. The runnable
     * grants every requested resource when that permission is already held. For any other resource
     * set, the request is only logged, neither granted nor denied here.
     */
    @Override
    public void handleWebViewPermissions(PermissionRequest permissionRequest) {
        mPermissionRequest = permissionRequest;
        Runnable assetsGrantedRunnable = () -> {
            permissionRequest.grant(permissionRequest.getResources());
        };

        // Since there's no way to know what specific permission is requested need to check resources for possible permission types.
        List<String> resources = Arrays.asList(permissionRequest.getResources());
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            // Request video permission.
            AppPermissionsUtils.requestVideoCameraPermission(WebCreativeToolsActivity.this, assetsGrantedRunnable);
        } else if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            // Request camera permission.
            AppPermissionsUtils.requestCameraPermission(WebCreativeToolsActivity.this, assetsGrantedRunnable);
        } else if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            // Request microphone permission.
            AppPermissionsUtils.requestMicrophonePermission(WebCreativeToolsActivity.this, assetsGrantedRunnable);
        } else {

            Log.e(WebCreativeToolsActivity.class.getSimpleName(), getString(R.string.unknown_permission_requested));
        }
    }

    /**
     * A successful picker result adds files to the canvas, and a camera result answers the stored
     * video message. Any other successful result is treated as the finished item and returned to
     * the caller. A cancelled tagging or folder step resets the draft. The upgrade result either
     * answers the web view or refreshes access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == RESULT_OK) && (data != null)) {
            // The image-only and the image-plus-video pickers of uploadFilesToCanvas are handled the
            // same way.
            if (requestCode == Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY || requestCode == Constants.REQUEST_CODE_PICK_FILE_FROM_SYSTEM) {
                addFilePickerFilesToCanvas(data);
            } else if (requestCode == TAKE_VIDEO_REQUEST_CODE) {
                if (mTakeVideoMessageId != null) {
                    try {
                        String videoPath = (String) data.getSerializableExtra("GENERIC_VIDEO_PATH_RESPONSE_KEY");
                        // The thumbnail is made from the returned path before the upload starts.
                        // Any failure in this block, including a null path, shows the
                        // cannot-add-video alert and sends no response.
                        String videoThumbnailPath = VideoUtils.saveThumbnailForVideoToCache(videoPath);
                        CanvasAsset canvasAsset =
                                new CanvasAsset(videoPath, videoThumbnailPath, CanvasAsset.VideoOrigin.VIDEO_RECORDING, true);
                        S3UploadService.uploadCanvasAsset(this, canvasAsset, mS3UploadServiceSessionKey);
                        mWebView.respondToAction(mTakeVideoMessageId, canvasAsset.toJson());
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogUtils.showAlert(this, getString(R.string.cannot_add_video_error_title), getString(R.string.cannot_add_video_error_message));
                    }
                }
            } else {
                // This branch covers any other successful request code, such as the tagging and
                // folder activities. The returned item gets the draft's prompt and the
                // first-response flag when there is a prompt. It is passed to the caller with a
                // student filter, and then local data is cleaned up before finishing.
                Item tempItem = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);

                Intent resultData = new Intent();
                Prompt draftResponseToPrompt = mDraftItem.inResponseToPrompt;
                if (draftResponseToPrompt != null) {
                    tempItem.inResponsePrompt = draftResponseToPrompt;
                    resultData.putExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT,
                            data.getBooleanExtra(Constants.IS_FIRST_RESPONSE_TO_PROMPT, false));
                }

                resultData.putExtra(Constants.UPDATED_ITEM_KEY, tempItem);

                resultData.putExtra("RESULT_OVERRIDDEN_STUDENT_FILTER", ItemUtils.getPersonFilterFromItem(tempItem));

                setResult(Activity.RESULT_OK, resultData);
                cleanupData();
                finish();
            }
        } else if (((requestCode == Constants.REQUEST_CODE_TAG_STUDENT_RESULT) || (requestCode == Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT)) &&
                (resultCode == Activity.RESULT_CANCELED)) {
            // Reset the draft item, keeping its attachment type, class, id, prompt and mode.
            AttachmentUtils.AttachmentType temp = mDraftItem.attachmentType;
            String classId = mDraftItem.getClassId();
            String itemId = mDraftItem.itemId;
            Prompt inResponseToPrompt = mDraftItem.inResponseToPrompt;
            DraftItem.DraftItemMode mode = mDraftItem.mode;
            mDraftItem = new DraftItem();
            mDraftItem.mode = mode;
            mDraftItem.attachmentType = temp;
            mDraftItem.draftItemType = DraftItem.DraftItemType.Collection;
            mDraftItem.setClassId(classId);
            mDraftItem.itemId = itemId;
            mDraftItem.inResponseToPrompt = inResponseToPrompt;
        } else if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE && data != null) {
            // Requested to view a Plus promo.
            final String plusActivatedMessageId = data.getStringExtra(PLUS_ACTIVATED_MESSAGE_ID_KEY);
            // When the upgrade is used to save a draft, the web view is answered at once and the
            // Done flow runs with the same id. The dashboard refresh still runs and later answers
            // that same message id again after the merge.
            if (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT) {
                showProgressSpinner(true);
                boolean saveAsDraftAfterUpgrade = data.getBooleanExtra("SAVE_AS_DRAFT_AFTER_UPGRADE_EXTRA", false);
                if (saveAsDraftAfterUpgrade) {
                    mWebView.respondToAction(plusActivatedMessageId, HAS_PLUS_ACCESS);
                    // Continue saving the draft now that the access is granted.
                    didPressDoneButton(plusActivatedMessageId);
                }
                // Plus was activated, refresh info.
                refreshDashboardInfoAndContinue(plusActivatedMessageId);
            } else {
                // Plus was not activated.
                mWebView.respondToAction(plusActivatedMessageId, false);
            }
        }

        // Reset after every result, so a later camera result cannot answer an earlier video
        // request.
        mTakeVideoMessageId = null;
    }

    /**
     * Back is passed to the web view and super is not called, so leaving the screen is up to the
     * canvas, for example through exitCreativeTools.
     */
    @Override
    public void onBackPressed() {
        mWebView.onBackPressed();
    }

    /**
     * There are two paths. A restore reuses the saved session key and configures the web view at
     * once. A fresh start reads the intent and clears earlier data before making a new session
     * key. The activity registers on the event bus before any upload is started, so the first
     * pending events are received.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_creative_tools);
        mWebView = findViewById(R.id.mobile_creative_tools_web_view);

        AppConfig.getInstance().getEventBus().register(this);

        Intent intent = getIntent();
        if (savedInstanceState != null) {
            mS3UploadServiceSessionKey = savedInstanceState.getInt(S3_UPLOAD_SERVICE_SESSION_KEY);
            mWebView.configure(this, mS3UploadServiceSessionKey);
            mDraftItem = (DraftItem) savedInstanceState.getSerializable("DRAFT_ITEM");
            mInitialCreativeTool = savedInstanceState.getString(INITIAL_SELECTED_TOOL_KEY);
            mCurrentCreativeTool = savedInstanceState.getString(CURRENT_SELECTED_TOOL_KEY);
            // Restoring the map keeps the pending, failed and succeeded state, so a Done press
            // after recreation still sees every tracked upload.
            mFileUploadMap = (HashMap<String, S3FileUpload>) savedInstanceState.getSerializable(FILE_UPLOAD_MAP_KEY);
            mPlusFeatureAccess = (PlusFeatureAccess) savedInstanceState.getSerializable(PLUS_FEATURE_ACCESS_KEY);
            mDidFailDashboardRequest = savedInstanceState.getBoolean(DID_FAIL_DASHBOARD_REQUEST_KEY);
            mPageLimitsInfo = (WebCreativeToolsWebView.WebDrawingPageLimitsInfo) savedInstanceState.getSerializable(PAGE_LIMITS_INFO_KEY);
            mFilePathForPDFUpload = savedInstanceState.getString(ORIGINAL_PDF_FOR_UPLOAD_KEY);
        } else {
            mDraftItem = (DraftItem) intent.getSerializableExtra("DRAFT_ITEM");
            mInitialCreativeTool = intent.getStringExtra(INITIAL_SELECTED_TOOL_KEY);
            mPlusFeatureAccess = (PlusFeatureAccess) intent.getSerializableExtra(PLUS_FEATURE_ACCESS_KEY);
            mFilePathForPDFUpload = intent.getStringExtra(ORIGINAL_PDF_FOR_UPLOAD_KEY);
            mFilePathsForImageBackgrounds = intent.getStringArrayListExtra(IMAGES_FOR_BACKGROUNDS_KEY);
            mCanvasAssetForVideoBackground = (CanvasAsset) intent.getSerializableExtra(VIDEO_FOR_BACKGROUND_KEY);
            Uri videoUriForBackground = intent.getParcelableExtra(VIDEO_URI_FOR_BACKGROUND_KEY);

            // Cleanup any previous data.
            cleanupData();

            // An int hash of a random UUID. It is registered with the service here and passed to
            // configure and to every upload start.
            mS3UploadServiceSessionKey = UUID.randomUUID().hashCode();
            S3UploadService.setSessionKey(mS3UploadServiceSessionKey);

            if (videoUriForBackground != null) {
                // Set up the background video before configuring the web view.
                handleInitialLoadCanvasVideoAtUri(videoUriForBackground);
                // Returning here skips the configure call and the upload branches below.
                // handleInitialLoadCanvasVideoAtUri configures the web view once the video is
                // handled.
                return;
            }

            mWebView.configure(this, mS3UploadServiceSessionKey);

            // Initiate upload tasks.
            if (mFilePathsForImageBackgrounds != null) {
                // Background images.
                for (String filePath : mFilePathsForImageBackgrounds) {
                    S3UploadService.startAssetUpload(this, filePath, mS3UploadServiceSessionKey);
                }
            } else if (mCanvasAssetForVideoBackground != null) {
                S3UploadService.uploadCanvasAsset(this, mCanvasAssetForVideoBackground, mS3UploadServiceSessionKey);
            } else if (mFilePathForPDFUpload != null) {
                S3UploadService.startAssetUpload(this, mFilePathForPDFUpload, mS3UploadServiceSessionKey,
                        "pdf");
            }
        }
    }

    /**
     * Cancels the dashboard refresh, the picker task, the progress polling and any transcode. It
     * then unregisters from the event bus, so no upload event reaches the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mRefreshDashboardCallback != null) {
            mRefreshDashboardCallback.cancel();
        }
        if (mHandleFilePickerAssetsTask != null) {
            mHandleFilePickerAssetsTask.cancel(true);
        }
        if (mUpdateUploadProgressHandler != null ) {
            mUpdateUploadProgressHandler.finishUpdatingProgress();
            mUpdateUploadProgressHandler = null;
        }
        mVideoTranscoderManager.cancelTranscode();
        mVideoTranscoderManager = null;
        AppConfig.getInstance().getEventBus().unregister(this);
        mWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Maps the request code back to web-view resources. With the transcoder flag on, a granted
     * video camera permission opens the native camera instead of answering the web request, and a
     * denial clears mTakeVideoMessageId. Otherwise the stored request is granted only if every
     * result is PERMISSION_GRANTED. An empty grantResults array counts as all granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String[] resources = new String[]{};
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_CAMERA_PERMISSION) {
            resources = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        } else if (requestCode == AppPermissionsUtils.REQUEST_CODE_VIDEO_CAMERA_PERMISSION) {
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("android-client-video-transcoder")) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // If enabled by the feature flag, use ComposeVideoCameraActivity.
                AppPermissionsUtils.handleCameraPermissionResult(this, grantResults, this::startComposeVideoCameraActivity,
                        () -> mTakeVideoMessageId = null);
                return;
            } else {
                resources = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }
        } else if (requestCode == AppPermissionsUtils.REQUEST_CODE_RECORD_AUDIO_PERMISSION) {
            resources = new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        } else {
            Log.e(LOG_TAG, getString(R.string.unknown_permission_requested));
        }

        if (Iterables.all(com.google.common.primitives.Ints.asList(grantResults), (integer) -> Objects.equals(integer, PackageManager.PERMISSION_GRANTED))) {
            mPermissionRequest.grant(resources);
        } else {
            mPermissionRequest.deny();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves the fields that onCreate restores. The background image paths and the video background
     * asset are not part of this state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("DRAFT_ITEM", mDraftItem);
        outState.putSerializable(INITIAL_SELECTED_TOOL_KEY, mInitialCreativeTool);
        outState.putString(CURRENT_SELECTED_TOOL_KEY, mCurrentCreativeTool);
        outState.putSerializable(FILE_UPLOAD_MAP_KEY, mFileUploadMap);
        outState.putSerializable(PLUS_FEATURE_ACCESS_KEY, mPlusFeatureAccess);
        outState.putBoolean(DID_FAIL_DASHBOARD_REQUEST_KEY, mDidFailDashboardRequest);
        outState.putInt(S3_UPLOAD_SERVICE_SESSION_KEY, mS3UploadServiceSessionKey);
        outState.putSerializable(PAGE_LIMITS_INFO_KEY, mPageLimitsInfo);
        outState.putString(ORIGINAL_PDF_FOR_UPLOAD_KEY, mFilePathForPDFUpload);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the debug state as in use on every start. followExternalLink overwrites it, and
        // cleanupData clears it.
        Session.getInstance().setSessionDebugLastCreativeToolsStateKey(Session.DebugInfoCreativeToolsState.IN_USE);
    }

    @Override
    public void setCurrentCreativeTool(String newTool) {
        mCurrentCreativeTool = newTool;
    }

    /**
     * Answers the message with "confirmed" or "denied". When denyText is null only a confirm
     * button is shown, so the only possible answer is "confirmed".
     */
    @Override
    public void showAlertAction(String messageId, String title, String message, String confirmText, String denyText) {
        if (denyText == null) {
            DialogUtils.showAlert(this, title, message, confirmText, view -> mWebView.respondToAction(messageId, "confirmed"));
        } else {
            DialogUtils.showAlert(this, title, message, confirmText,
                    view -> mWebView.respondToAction(messageId, "confirmed"), denyText, view -> mWebView.respondToAction(messageId, "denied"));
        }
    }

    /**
     * The dialog is created once on first show and reused after that. Hiding only dismisses it,
     * and the cancellable setting is applied each time it is shown.
     */
    private void showProgressSpinner(final boolean shouldShow, final boolean isCancellable) {
        if (shouldShow) {
            if (mProgressView == null) {
                mProgressView = DialogUtils.showLoadingDialog(this);
            } else {
                mProgressView.show();
            }
            mProgressView.setCancellable(isCancellable);
        } else {
            if (mProgressView != null) {
                mProgressView.dismiss();
            }
        }
    }

    @Override
    public void showProgressSpinner(final boolean shouldShow) {
        showProgressSpinner(shouldShow, false);
    }

    /**
     * Shows the draft's prompt in a detail-only view. This relies on the draft having a prompt.
     */
    @Override
    public void showPromptInstructions() {
        PromptPreviewDialog dialog = new PromptPreviewDialog(this, mDraftItem.inResponseToPrompt,
                PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY, true);
        dialog.show();
    }

    /**
     * Confirming discards everything the same way exitCreativeTools does. Cancel does nothing.
     */
    @Override
    public void showStartOverAlert() {
        DialogUtils.showAlert(this, getString(R.string.title_cancel_new_compose_item),
                null, getString(R.string.button_delete_and_start_over), view -> {
                    logAssetUploadsInfoIfNeeded(true);
                    cleanupData();
                    finish();
                }, getString(R.string.cancel), null);
    }

    /**
     * If a promo is available, the upgrade screen opens, carrying the message id and whether to
     * save a draft afterwards. If the last dashboard refresh failed, the refresh is retried
     * instead. Otherwise the web view is told access is already there.
     */
    @Override
    public void startPlusPromoActivity(final String plusActivatedMessageId, final PlusPromoActivity.DisplayContentType contentType) {
        final Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(this, contentType, Session.getInstance().getPlusInfo());
        if (intent != null) {
            intent.putExtra("SAVE_AS_DRAFT_AFTER_UPGRADE_EXTRA", contentType == PlusPromoActivity.DisplayContentType.SAVE_AS_DRAFT);
            intent.putExtra(PLUS_ACTIVATED_MESSAGE_ID_KEY, plusActivatedMessageId);
            startActivityForResult(intent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        } else if (mDidFailDashboardRequest) {
            // Retry the failed dashboard request.
            refreshDashboardInfoAndContinue(plusActivatedMessageId);
        } else {
            // No promo to show, report Plus access.
            mWebView.respondToAction(plusActivatedMessageId, HAS_PLUS_ACCESS);
        }
    }

    /**
     * The message id is stored before permission is requested. The camera opens only after
     * permission is granted, here or in onRequestPermissionsResult.
     */
    @Override
    public void takeCanvasVideo(String messageId) {
        mTakeVideoMessageId = messageId;
        AppPermissionsUtils.requestVideoCameraPermission(WebCreativeToolsActivity.this, this::startComposeVideoCameraActivity);
    }

    /**
     * Merges small changes into the stored record instead of replacing it. Null arguments leave
     * their fields unchanged. Map additions are applied before removals, so a key that is both
     * added and removed in one call ends up removed. For example, adding "p1" and removing "p1"
     * leaves no "p1". The record is written back as Gson JSON with apply.
     */
    @Override
    public void updateAutoSaveData(String pagesForAutoSave, String currentPageId,
                                   HashMap<String, HashMap<String, String>> autoSaveCompositeURLS,
                                   ArrayList<String> removedImageCompositeURLS,
                                   HashMap<String, Object> imageScaleMappings,
                                   ArrayList<String> removedScaleMappings) {
        Gson gson = new Gson();

        // getAutoSaveData is called twice here, so the stored JSON is read and parsed again.
        AutoSaveData autoSaveData = (getAutoSaveData() == null) ? new AutoSaveData(null, null, null, null)
                : getAutoSaveData();

        if (pagesForAutoSave != null) {
            autoSaveData.mAutoSavePagesData = pagesForAutoSave;
        }
        if (currentPageId != null) {
            autoSaveData.mAutoSaveCurrentPageId = currentPageId;
        }
        if (autoSaveCompositeURLS != null) {
            for (Map.Entry<String, HashMap<String, String>> entry : autoSaveCompositeURLS.entrySet()) {
                autoSaveData.mAutoSaveCompositeImageURLs.put(entry.getKey(), entry.getValue());
            }
        }
        if (removedImageCompositeURLS != null) {
            for (String entry : removedImageCompositeURLS) {
                autoSaveData.mAutoSaveCompositeImageURLs.remove(entry);
            }
        }
        if (imageScaleMappings != null) {
            for (Map.Entry<String, Object> entry : imageScaleMappings.entrySet()) {
                autoSaveData.mAutosaveCompositeImageScaleMappings.put(entry.getKey(), entry.getValue());
            }
        }
        if (removedScaleMappings != null) {
            for (String entry : removedScaleMappings) {
                autoSaveData.mAutosaveCompositeImageScaleMappings.remove(entry);
            }
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mDraftItem.itemId, gson.toJson(autoSaveData));
        editor.apply();
    }

    @Override
    public void uploadFilesToCanvas(WebCreativeToolsWebView.WebDrawingPageLimitsInfo pageLimitsInfo) {
        mPageLimitsInfo = pageLimitsInfo;

        final FeatureFlagManager flagManager = FeatureFlagManager.getInstance();
        if (flagManager.evaluateFlagForBooleanFeature("enable-canvas-video")) {
            // If video is enabled add video mimetypes to mimetype list.
            String[] mimeTypes = com.google.android.gms.common.util.ArrayUtils.concat(Constants.SUPPORTED_IMAGE_TYPES, Constants.SUPPORTED_VIDEO_TYPES);
            ChooserUtils.startFilePicker(this, mimeTypes, Constants.REQUEST_CODE_PICK_FILE_FROM_SYSTEM, true);
        } else {
            ChooserUtils.startFilePicker(this, Constants.SUPPORTED_IMAGE_TYPES, Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY, true);
        }
    }

    @Override
    public Activity getWebDrawingActivity() {
        return this;
    }

    /**
     * Autosave record that Gson writes to and reads from preferences. The constructor replaces
     * null maps with empty ones so that updateAutoSaveData can add to them.
     */
    private static class AutoSaveData implements Serializable {
        private String mAutoSavePagesData;
        private String mAutoSaveCurrentPageId;
        private HashMap<String, HashMap<String, String>> mAutoSaveCompositeImageURLs;
        private HashMap<String, Object> mAutosaveCompositeImageScaleMappings;

        AutoSaveData(String pagesData, String currentPageId,
                     HashMap<String, HashMap<String, String>> autoSaveCompositeURLS,
                     HashMap<String, Object> scaleMappings) {
            mAutoSavePagesData = pagesData;
            mAutoSaveCurrentPageId = currentPageId;
            mAutoSaveCompositeImageURLs = (autoSaveCompositeURLS == null) ? new HashMap<>() : autoSaveCompositeURLS;
            mAutosaveCompositeImageScaleMappings = (scaleMappings == null) ? new HashMap<>() : scaleMappings;
        }
    }

    /**
     * Describes one picked asset for the background task. IMAGE_URI and VIDEO_URI come from the
     * content type, and VIDEO_PATH marks an already transcoded video. NONE is for any other type;
     * the task does not upload it and counts it as a failure.
     */
    private static class FilePickerAssetUploadInfo {
        public enum AssetType {
            IMAGE_URI,
            VIDEO_URI,
            VIDEO_PATH,
            NONE,
        };

        private AssetType mAssetType = AssetType.NONE;
        private Uri mAssetUri;
        private String mVideoPath;
        private String mVideoThumbnailPath;

        /**
         * The type is found through CanvasAsset from the content resolver's mimetype for the URI.
         */
        FilePickerAssetUploadInfo(Context context, Uri assetUri) {
            mAssetUri = assetUri;
            CanvasAsset.AssetType canvasAssetType = CanvasAsset.getTypeFromMimeType(context.getContentResolver().getType(mAssetUri));
            switch (canvasAssetType) {
                case IMAGE:
                    mAssetType = AssetType.IMAGE_URI;
                    break;
                case VIDEO:
                    mAssetType = AssetType.VIDEO_URI;
                    break;
                case NONE:
                    mAssetType = AssetType.NONE;
                    break;
            }
        }

        public AssetType getAssetType() {
            return mAssetType;
        }

        public Uri getAssetUri() {
            return mAssetUri;
        }

        public String getVideoPath() {
            return mVideoPath;
        }

        public String getVideoThumbnailPath() {
            return mVideoThumbnailPath;
        }

        // Optionally used constructor for video asset with previously generated paths.
        FilePickerAssetUploadInfo(Uri assetUri, String videoPath, String videoThumbnailPath) {
            mAssetUri = assetUri;
            mVideoPath = videoPath;
            mVideoThumbnailPath = videoThumbnailPath;
            mAssetType = AssetType.VIDEO_PATH;
        }
    }

    /**
     * Starts uploads off the UI thread and collects each asset's JSON for the web view. It keeps
     * only a weak reference to the activity and stops when the activity is gone or finishing. The
     * video alert flags come from the picker's checks. The already-has-video flag is passed to the
     * web view instead of causing an alert here.
     */
    private static class HandleFilePickerAssetsTask extends AsyncTask<Void, Void, List<JSONObject>> {
        private WeakReference<WebCreativeToolsActivity> mWeakCreativeToolsActivity;

        private List<FilePickerAssetUploadInfo> mAssetUploadInfos;
        private boolean mShowAlreadyHasVideoAlertMessage;
        private boolean mShowVideoTooLongAlert;
        private boolean mFailedToAddAllAssets;
        private boolean mShowFileSizeTooBigAlert;

        private String mErrorTitle;
        private String mErrorMessage;

        HandleFilePickerAssetsTask(WebCreativeToolsActivity activity, List<FilePickerAssetUploadInfo> assetUploadInfos,
                                   boolean showAlreadyHasVideoMessage, boolean showVideoTooLongAlert,
                                   boolean addingAllAssetsFailed, boolean showFileSizeTooBigAlert) {
            mWeakCreativeToolsActivity = new WeakReference<>(activity);
            mAssetUploadInfos = assetUploadInfos;
            mShowAlreadyHasVideoAlertMessage = showAlreadyHasVideoMessage;
            mShowVideoTooLongAlert = showVideoTooLongAlert;
            mFailedToAddAllAssets = addingAllAssetsFailed;
            mShowFileSizeTooBigAlert = showFileSizeTooBigAlert;
        }

        /**
         * Returns null when the activity has been collected or is finishing. Every callback checks
         * for this before using it, except onPreExecute.
         */
        private WebCreativeToolsActivity getWebCreativeToolsActivity() {
            WebCreativeToolsActivity webCreativeToolsActivity = mWeakCreativeToolsActivity.get();
            if (webCreativeToolsActivity == null || webCreativeToolsActivity.isFinishing()) {
                return null;
            }
            return webCreativeToolsActivity;
        }

        @Override
        protected void onPreExecute() {
            WebCreativeToolsActivity webCreativeToolsActivity = getWebCreativeToolsActivity();
            webCreativeToolsActivity.showProgressSpinner(true);
        }

        @Override
        protected List<JSONObject> doInBackground(Void... v) {
            WebCreativeToolsActivity webCreativeToolsActivity = getWebCreativeToolsActivity();
            if (webCreativeToolsActivity == null) {
                return null;
            }

            List<JSONObject> assets = new ArrayList<>();
            for (FilePickerAssetUploadInfo assetUploadInfo : mAssetUploadInfos) {
                CanvasAsset canvasAsset = null;
                switch (assetUploadInfo.getAssetType()) {
                    case IMAGE_URI:
                        canvasAsset = webCreativeToolsActivity.startImageAssetUploadFromUri(assetUploadInfo.getAssetUri());
                        break;
                    case VIDEO_URI:
                        try {
                            canvasAsset = webCreativeToolsActivity.startVideoAssetUploadFromUri(assetUploadInfo.getAssetUri());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case VIDEO_PATH:
                        canvasAsset = new CanvasAsset(assetUploadInfo.getVideoPath(), assetUploadInfo.getVideoThumbnailPath(),
                                CanvasAsset.VideoOrigin.FILE_UPLOAD, false);
                        S3UploadService.uploadCanvasAsset(webCreativeToolsActivity, canvasAsset, webCreativeToolsActivity.mS3UploadServiceSessionKey);
                        break;
                }
                // Any asset that produced no CanvasAsset or could not become JSON sets the failure
                // flag. The other assets are still returned.
                if (canvasAsset != null) {
                    try {
                        assets.add(canvasAsset.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mFailedToAddAllAssets = true;
                    }
                } else {
                    mFailedToAddAllAssets = true;
                }
            }

            final FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
            // Only one alert is chosen, in priority order: generic failure, then video too long,
            // then file too big.
            if (mFailedToAddAllAssets) {
                mErrorTitle = webCreativeToolsActivity.getString(R.string.file_picker_upload_failed_title);
                mErrorMessage = webCreativeToolsActivity.getString(R.string.file_picker_upload_failed_message);
            } else if (mShowVideoTooLongAlert) {
                // Integer division turns the duration limit from seconds to whole minutes. For
                // example, 300 gives 5 and 90 gives 1.
                int maxDurationMinutes = featureFlagManager.evaluateMaxVideoDuration() / 60;
                mErrorTitle = webCreativeToolsActivity.getString(R.string.max_video_duration_and_size_exceeded_title);
                mErrorMessage = webCreativeToolsActivity.getString(R.string.max_video_duration_and_size_exceeded_message,
                        maxDurationMinutes, maxDurationMinutes);
            } else if (mShowFileSizeTooBigAlert) {
                long videoSizeLimit = featureFlagManager.evaluateMaxVideoSizeInBytes();
                mErrorTitle = webCreativeToolsActivity.getString(R.string.file_picker_upload_failed_title);
                // Long division turns the size limit into whole megabytes for the message.
                mErrorMessage = webCreativeToolsActivity.getString(R.string.dialog_video_size_limit_exceeded,
                        (videoSizeLimit / Constants.BYTES_PER_MEGABYTE));
            }

            return assets;
        }

        @Override
        protected void onPostExecute(List<JSONObject> assets) {
            WebCreativeToolsActivity webCreativeToolsActivity = getWebCreativeToolsActivity();
            if (webCreativeToolsActivity == null) {
                return;
            }

            // The alert is shown before the web view is answered. Assets that did succeed are
            // still sent.
            if (mErrorTitle != null || mErrorMessage != null) {
                DialogUtils.showAlert(webCreativeToolsActivity, mErrorTitle, mErrorMessage);
            }

            if (assets != null) {
                JSONObject resultsJson = new JSONObject();

                JSONArray assetsArray = new JSONArray();
                // An empty result list is sent as an empty JSON array.
                if (!assets.isEmpty()) {
                    assetsArray = new JSONArray(assets);
                }

                try {
                    resultsJson.put("assets", assetsArray);
                    resultsJson.put("showAlreadyHasVideoAlertMessage", mShowAlreadyHasVideoAlertMessage);
                    // Answers the message id stored by uploadFilesToCanvas, then drops the page
                    // info so a later pick needs a fresh request.
                    webCreativeToolsActivity.mWebView.respondToAction(webCreativeToolsActivity.mPageLimitsInfo.getMessageId(),
                            resultsJson);
                    webCreativeToolsActivity.mPageLimitsInfo = null;
                } catch (JSONException e) {
                    DialogUtils.showAlert(webCreativeToolsActivity, webCreativeToolsActivity.getString(R.string.file_picker_upload_failed_title),
                            webCreativeToolsActivity.getString(R.string.file_picker_upload_failed_message));
                }
            }
            webCreativeToolsActivity.showProgressSpinner(false);
        }
    }

    /**
     * Polls upload progress on the handler's thread every 1000 ms and pushes the fraction to the
     * web view. After finishUpdatingProgress hides the overlay, it removes the callback and drops
     * the activity reference, so a runnable already queued returns early. A finished instance is
     * replaced, not restarted.
     */
    private static class UpdateUploadProgressHandler extends Handler {
        private WebCreativeToolsActivity mCreativeToolsActivity;

        private Runnable mUpdateProgressRunnable;

        UpdateUploadProgressHandler(WebCreativeToolsActivity creativeToolsActivity) {
            mCreativeToolsActivity = creativeToolsActivity;
            mUpdateProgressRunnable = () -> {
                if (mCreativeToolsActivity == null) {
                    return;
                }
                float currentProgress = calculateUploadPercentage();
                mCreativeToolsActivity.mWebView.onUpdateAssetsUploadProgress(currentProgress);
                postDelayed(mUpdateProgressRunnable, 1000);
            };
        }

        /**
         * Returns a fraction between 0 and 1, not a percentage. For example, 1300 uploaded of 1800
         * expected gives about 0.72.
         */
        private float calculateUploadPercentage() {
            Map<String, Integer> assetsInfo = mCreativeToolsActivity.getAssetUploadsBytesInfo();
            int uploadedBytes = assetsInfo.get(ASSETS_INFO_UPLOADED_BYTES_KEY);
            int totalExpectedBytes = assetsInfo.get(ASSETS_INFO_TOTAL_BYTES_KEY);
            return (float) uploadedBytes / (float) totalExpectedBytes;
        }

        public void finishUpdatingProgress() {
            mCreativeToolsActivity.mWebView.onHideAssetsUploadProgress();
            removeCallbacks(mUpdateProgressRunnable);
            mCreativeToolsActivity = null;
        }

        /**
         * The overlay shows the current value immediately. Removing earlier callbacks before
         * posting keeps a single update loop running.
         */
        public void startUpdatingProgress() {
            // Set progress to latest value.
            mCreativeToolsActivity.mWebView.onShowAssetsUploadProgress(calculateUploadPercentage());
            // Request the next update.
            removeCallbacks(mUpdateProgressRunnable);
            postDelayed(mUpdateProgressRunnable, 1000);
        }
    }

    /**
     * Holds the baseline taken at Done. log sends it with the final byte totals, whether the
     * session was cancelled, and the elapsed time in whole seconds; for example, 2500 ms becomes
     * 2.
     */
    private static class LogUploadProgressHandler {
        private long mStartTimeInMillis;
        private int mInitialUploadedBytes;
        private int mInitialTotalExpectedBytes;
        private int mTotalAssetsCount;

        LogUploadProgressHandler(long startTimeInMillis, int initialUploadedBytes, int initialTotalExpectedBytes,
                                 int totalAssetsCount) {
            mStartTimeInMillis = startTimeInMillis;
            mInitialUploadedBytes = initialUploadedBytes;
            mInitialTotalExpectedBytes = initialTotalExpectedBytes;
            mTotalAssetsCount = totalAssetsCount;
        }

        public void log(boolean cancelledEarly, int finalUploadedBytes, int finalTotalExpectedBytes) {
            Map<String, Object> debugInfo = new HashMap<>();
            debugInfo.put("initialUploadedBytes", mInitialUploadedBytes);
            debugInfo.put("initialTotalExpectedBytes", mInitialTotalExpectedBytes);
            debugInfo.put("uploadItemCount", mTotalAssetsCount);
            debugInfo.put("finalUploadedBytes", finalUploadedBytes);
            debugInfo.put("finalTotalExpectedBytes", finalTotalExpectedBytes);
            debugInfo.put("cancelledEarly", cancelledEarly);

            final String debugType = "asset-upload-progress-timing";
            final String viewName = "Upload Progress Overlay";
            long durationInSeconds = (System.currentTimeMillis() - mStartTimeInMillis) / 1000L;
            NetworkAdaptor.logDebugInfoWithTiming(debugType, viewName, durationInSeconds, debugInfo);
        }
    }

    /**
     * Result of transcodeVideoAtUri. success always receives both the video path and the thumbnail
     * path, because a thumbnail failure is reported through failure.
     */
    private abstract static class VideoTranscodeCallback {
        public abstract void success(String videoPath, String videoThumbnailPath);
        public abstract void failure(String message);
    }

}
