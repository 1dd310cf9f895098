/*
 * Hosts a bundled HTML creative-tools page in a WebView and links it to the native app in both
 * directions. configure sets up the WebView, its page and permission clients, and the message
 * handler, then loads the asset page. The page sends JSON messages to processDrawingCanvasMessage,
 * which parses each one on the UI thread and dispatches it by its action field. A message goes to
 * a WebDrawingCanvasCallback method, or to local caching and S3UploadService uploads. Many actions
 * are answered at once through respondToAction, which calls nativeBridge.respond with the same
 * message id; others hand the id to the callback, which replies later. The upload session key
 * stored by configure is shared by every upload started here, and the pending link-details
 * callback is kept so onDestroy can cancel it.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkDetailsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCollectionUploadData;
import seesaw.shadowpuppet.co.seesaw.model.API.WebCreativeToolPayload;
import seesaw.shadowpuppet.co.seesaw.model.CanvasAsset;
import seesaw.shadowpuppet.co.seesaw.service.S3UploadService;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FileUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class WebCreativeToolsWebView extends WebView {
    /**
     * Global JavaScript name of the message handler, so the page reaches it as
     * androidBridge.processDrawingCanvasMessage(json).
     */
    private static final String ANDROID_BRIDGE = "androidBridge";
    /**
     * Session key passed to every S3UploadService call made from this view; it stays 0 until
     * configure runs.
     */
    private int mS3UploadServiceSessionKey;

    /**
     * Used when the view is inflated from a layout; configure must still be called before the page
     * is loaded or any bridge message can arrive.
     */
    public WebCreativeToolsWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /* Application's communication layer with Android Web Creative tools. */
    public void configure(final WebDrawingCanvasCallback callback, final int s3UploadServiceSessionKey) {
        // Stored first, because the handler reads it on every upload and the page is only loaded
        // at the end of this method.
        mS3UploadServiceSessionKey = s3UploadServiceSessionKey;
        WebSettings settings = this.getSettings();
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.webview_background_color));
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets audio and video on the page start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        SeesawApplication application = Session.getInstance().getApplication();
        // The default user agent is kept and this token is added after a space; for version name
        // 1.2 and build 345 the suffix is WEBVIEW_USER_AGENT_NAME + "/1.2/345".
        String userAgentString = Constants.WEBVIEW_USER_AGENT_NAME + "/" + application.getVersionName() + "/" + application.getBuildNumber();
        String extendedUserAgentString = settings.getUserAgentString() + " " + userAgentString;
        settings.setUserAgentString(extendedUserAgentString);

        // The spinner is shown on every page start and hidden on every finish, including the first
        // load of the asset page.
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callback.showProgressSpinner(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                callback.showProgressSpinner(false);
                super.onPageFinished(view, url);
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Here callback is the CustomViewCallback parameter, not the outer
                // WebDrawingCanvasCallback. Reporting the view as hidden at once means a
                // fullscreen request never replaces the page.
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The WebView's media permission request goes to the host, which decides whether
                // to grant or deny it.
                callback.handleWebViewPermissions(request);
            }
        });
        // Registered before loadUrl, because an added JavaScript interface only appears to scripts
        // on the next page load.
        this.addJavascriptInterface(new DrawingCanvasWebViewMessageHandler(callback), ANDROID_BRIDGE);
        this.loadUrl("file:///android_asset/android_creative_tools.html");
        this.requestFocusFromTouch();
    }

    /* Forwards Back Button presses to the WebView. */
    public void onBackPressed() {
        // Requires the page to define a global nativeBridge object; the script's return value is
        // ignored.
        String script = "nativeBridge.onBackPressed();";
        this.evaluateJavascript(script, null);
    }

    /**
     * Holds the message id of a file-upload request and whether the current page already has a
     * video. The host can then decide what may be added and answer the page with that id. It is
     * Serializable, so it can be put in a Bundle or Intent extra.
     */
    public static class WebDrawingPageLimitsInfo implements Serializable{
        private String mMessageId;
        private boolean mCurrentPageHasVideo;
        public WebDrawingPageLimitsInfo(String messageId, boolean currentPageHasVideo) {
            mMessageId = messageId;
            mCurrentPageHasVideo = currentPageHasVideo;
        }
        public boolean currentPageHasVideo() {
            return mCurrentPageHasVideo;
        }
        public String getMessageId() {
            return mMessageId;
        }
    }

    /* WebCreativeToolsWebView Callback Interface to communicate WebView actions to the Application. */
    public interface WebDrawingCanvasCallback {
        JSONObject getCanvasDataJson() throws JSONException;
        Activity getWebDrawingActivity();
        void didPressDoneButton(String messageId);
        void didPressSaveDraftButton(String messageId);
        void didReceiveUnknownAction();
        void exitCreativeTools();
        void finishDraftingItemWithUploadData(WebCollectionUploadData webCollectionUploadData);
        void followExternalLink(Uri link);
        void handleWebViewPermissions(PermissionRequest request);
        void setCurrentCreativeTool(String currentCreativeTool);
        void showAlertAction(String messageId, String title, String message, String confirmLabel, String cancelLabel);
        void showProgressSpinner(boolean show);
        void showPromptInstructions();
        void showStartOverAlert();
        void startPlusPromoActivity(String messageId, PlusPromoActivity.DisplayContentType displayContentType);
        void takeCanvasVideo(String messageId);
        /**
         * Each autosave action fills only its own arguments and passes null for the rest, so a
         * null argument means that part was not sent in this message.
         */
        void updateAutoSaveData(String autoSavePagesData, String currentPageId, HashMap<String, HashMap<String, String>> compositeImageUrlsToUpdate, ArrayList<String> compositeImageUrlPageIdsToDelete, HashMap<String, Object> compositeImageScaleMappingsToUpdate, ArrayList<String> compositeImageScaleMappingsToDelete);
        void uploadFilesToCanvas(WebDrawingPageLimitsInfo webDrawingPageLimitInfo);
    }

    /* Handles all requests from WebCreativeTools. */
    public class DrawingCanvasWebViewMessageHandler {
        WebDrawingCanvasCallback mDrawingCanvasCallback;

        DrawingCanvasWebViewMessageHandler(WebDrawingCanvasCallback drawingCanvasCallback) {
            mDrawingCanvasCallback = drawingCanvasCallback;
        }

        @JavascriptInterface
        public void processDrawingCanvasMessage(final String messageJson) {
            Activity activity = mDrawingCanvasCallback.getWebDrawingActivity();
            if (!activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    // serializeNulls makes later toJson calls, such as for the autosave pages
                    // data, write null fields instead of leaving them out.
                    GsonBuilder jsonBuilder = new GsonBuilder();
                    jsonBuilder.serializeNulls();
                    Gson jsonCodec = jsonBuilder.create();
                    // A message is a JSON object with action, messageId and parameters; only the
                    // parameters the matching case reads are used.
                    WebCreativeToolPayload payload = jsonCodec.fromJson(messageJson, WebCreativeToolPayload.class);

                    String action = payload.action;
                    switch (action) {
                        case "requestInitialCanvasData":
                            try {
                                // The page receives the whole canvas data object as its reply; if
                                // building it throws, it gets false instead, so the request is
                                // still answered.
                                JSONObject expectedJsonObject = mDrawingCanvasCallback.getCanvasDataJson();
                                respondToAction(payload.messageId, expectedJsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                respondToAction(payload.messageId, false);
                            }
                            break;
                        case "autosavePagesData":
                            // The parsed pages data is serialized back into a JSON string before
                            // it is handed to the host.
                            mDrawingCanvasCallback.updateAutoSaveData(jsonCodec.toJson(payload.parameters.autoSavePagesData), null, null, null, null, null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCompositeImageURLs":
                            mDrawingCanvasCallback.updateAutoSaveData(null, null, payload.parameters.compositeImageURLsToUpdate, payload.parameters.compositeImageURLsPageIdsToDelete, null, null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCompositeImageScaleMappings":
                            mDrawingCanvasCallback.updateAutoSaveData(null, null, null, null,  payload.parameters.compositeImageScaleMappingsToUpdate,  payload.parameters.compositeImageScaleMappingsToDelete);
                            respondToAction(payload.messageId, true);
                            break;
                        case "autosaveCurrentPageId":
                            mDrawingCanvasCallback.updateAutoSaveData(null, payload.parameters.currentPageId, null, null, null, null);
                            respondToAction(payload.messageId, true);
                            break;
                        case "checkForPlusAccess":
                            String nuxType = payload.parameters.plusNuxToShow;
                            PlusPromoActivity.DisplayContentType contentType = null;
                            // "addMultipageNux" maps to NEW_PAGE and "annotateMultipageNux" to
                            // ANNOTATE_ALBUM; any other value maps to GENERIC. No reply is sent
                            // here; the host gets the message id.
                            switch(nuxType) {
                                case "addMultipageNux":
                                    contentType = PlusPromoActivity.DisplayContentType.NEW_PAGE;
                                    break;
                                case "annotateMultipageNux":
                                    contentType = PlusPromoActivity.DisplayContentType.ANNOTATE_ALBUM;
                                    break;
                                default:
                                    contentType = PlusPromoActivity.DisplayContentType.GENERIC;
                            }
                            mDrawingCanvasCallback.startPlusPromoActivity(payload.messageId, contentType);
                            break;
                        case "cancelDraftingDrawingItem":
                            // When the flag is true the tools close right away; otherwise the host
                            // shows the start-over alert. In both cases the page receives true at
                            // once.
                            if (payload.parameters.shouldSkipGoBackAlert) {
                                mDrawingCanvasCallback.exitCreativeTools();
                            } else {
                                mDrawingCanvasCallback.showStartOverAlert();
                            }
                            respondToAction(payload.messageId, true);
                            break;
                        case "viewPromptInstructions":
                            mDrawingCanvasCallback.showPromptInstructions();
                            respondToAction(payload.messageId, true);
                            break;
                        case "requestFileUpload":
                            // No immediate reply; the message id travels inside the info object so
                            // the host can answer after the user picks files.
                            WebDrawingPageLimitsInfo webDrawingPageLimitInfo = new WebDrawingPageLimitsInfo(payload.messageId, payload.parameters.currentPageHasVideo);
                            mDrawingCanvasCallback.uploadFilesToCanvas(webDrawingPageLimitInfo);
                            break;
                        case "takeCanvasVideo":
                            mDrawingCanvasCallback.takeCanvasVideo(payload.messageId);
                            break;
                        case "onAudioCaptionAdded":
                            String audioDataUrl = payload.parameters.audioDataUrl;
                            try {
                                String audioUrl = FileUtils.saveDataUrlToCache(audioDataUrl);
                                respondToAction(payload.messageId, "file://" + audioUrl);
                                String canvasAudioUrl = audioUrl;
                                S3UploadService.startAssetUpload(getContext(), canvasAudioUrl, mS3UploadServiceSessionKey);
                            } catch (IOException e) {
                                e.printStackTrace();
                                respondToAction(payload.messageId, false);
                            }
                            break;
                        case "onScreenRecordingAdded":
                            handleScreenRecordingAdded(payload);
                            break;
                        case "onCameraPictureAdded":
                            String imageDataUrl = payload.parameters.imageDataUrl;

                            try {
                                // A still picture becomes a CanvasAsset whose JSON is the reply,
                                // and that same asset is then uploaded. Any exception, not only an
                                // IOException, makes the reply false.
                                String imageUrl = FileUtils.saveDataUrlToCache(imageDataUrl);
                                CanvasAsset canvasAsset= new CanvasAsset(imageUrl, false);
                                respondToAction(payload.messageId, canvasAsset.toJson());
                                S3UploadService.uploadCanvasAsset(getContext(), canvasAsset, mS3UploadServiceSessionKey);
                            } catch (Exception e) {
                                e.printStackTrace();
                                respondToAction(payload.messageId, false);
                            }
                            break;
                        case "onCameraVideoAdded":
                            // Camera videos go through the same helper that screen recordings use
                            // when the canvas-video flag is on.
                            handleOnVideoAdded(payload, CanvasAsset.VideoOrigin.VIDEO_RECORDING);
                            break;
                        case "onDoneButtonPressed":
                            // Only the message id is passed; the host answers the page once the
                            // done or save-draft flow completes.
                            mDrawingCanvasCallback.didPressDoneButton(payload.messageId);
                            break;
                        case "onSaveDraft":
                            mDrawingCanvasCallback.didPressSaveDraftButton(payload.messageId);
                            break;
                        case "finishDraftingDrawingItem":
                            mDrawingCanvasCallback.finishDraftingItemWithUploadData(payload.parameters.webCollectionUploadData);
                            respondToAction(payload.messageId, true);
                            break;
                        case "errorAlertRequested":
                            // The error is logged with device info and the WebView user agent. If
                            // a put fails, the partly filled object is logged anyway.
                            String alertErrorObjectJsonString = payload.parameters.alertErrorObjectJsonString;
                            JSONObject errorLogData = new JSONObject();
                            try {
                                errorLogData.put("errorObject", alertErrorObjectJsonString);
                                errorLogData.put("deviceInfo", Utils.getDebugInfo(mDrawingCanvasCallback.getWebDrawingActivity()));
                                errorLogData.put("webViewUserAgent", getSettings().getUserAgentString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Gson jsonCodecForLogs = new Gson();
                            String errorLogDataStr = jsonCodecForLogs.toJson(errorLogData);
                            NetworkAdaptor.logDebugInfo("androidWebViewError", errorLogDataStr);
                            // falls through to show the alert as well
                        case "okAlertRequested":
                        case "confirmAlertRequested":
                            // alertOptions may be absent, in which case it is null.
                            HashMap<String, String> options = payload.parameters.alertOptions;
                            String confirmLabel = null;
                            // Destructive alerts fall back to a dismiss label when no cancel label is given
                            boolean isDestructiveAlertType = Objects.equals(options == null ? null : options.get("type"), "destructive");

                            if (options != null) {
                                // With options {"type":"destructive"} and no labels, confirm
                                // becomes the ok string and cancel the dismiss string. With
                                // options null, confirm is ok, cancel stays null and the alert is
                                // not destructive.
                                confirmLabel = options.get("confirmLabel") == null ? activity.getString(R.string.ok) : options.get("confirmLabel");
                            }
                            String cancelLabel = options == null ? null : options.get("cancelLabel");
                            if (confirmLabel == null) {
                                confirmLabel = activity.getString(R.string.ok);
                            }
                            if (cancelLabel == null && isDestructiveAlertType) {
                                cancelLabel = activity.getString(R.string.dismiss);
                            }
                            // No reply is sent here; the host gets the message id so it can report
                            // which button was chosen.
                            mDrawingCanvasCallback.showAlertAction(
                                    payload.messageId,
                                    payload.parameters.alertTitle,
                                    payload.parameters.alertMessage,
                                    confirmLabel,
                                    cancelLabel
                            );
                            break;
                        case "setCurrentCreativeTool":
                            mDrawingCanvasCallback.setCurrentCreativeTool(payload.parameters.currentCreativeTool);
                            respondToAction(payload.messageId, true);
                            break;
                        case "fetchLinkDetails":
                            // The request runs asynchronously, and its reply is sent from the
                            // network callback, not from this switch.
                            sendLinkDetailsRequest(payload);
                            break;
                        case "followExternalLink":
                            // Uri.parse does not validate the string; the page gets true as soon
                            // as the host has been handed the link.
                            Uri link = Uri.parse(payload.parameters.externalURL);
                            mDrawingCanvasCallback.followExternalLink(link);
                            respondToAction(payload.messageId, true);
                            break;
                        default:
                            // Unknown actions are still answered with true, so the page's pending
                            // request does not wait for ever.
                            mDrawingCanvasCallback.didReceiveUnknownAction();
                            respondToAction(payload.messageId, true);
                            break;
                    }
                });
            }
        }

        /**
         * Caches both the video and its thumbnail, replies with the asset JSON so the page can
         * show the local files, and then uploads the asset. If either save throws, the page gets
         * false and nothing is uploaded, though a video file saved before the failure stays in the
         * cache.
         */
        private void handleOnVideoAdded(WebCreativeToolPayload payload, CanvasAsset.VideoOrigin videoOrigin) {
            try {
                String videoDataUrl = payload.parameters.videoDataUrl;
                String thumbnailDataUrl = payload.parameters.thumbnailDataUrl;
                String videoUrl = FileUtils.saveDataUrlToCache(videoDataUrl);
                String videoThumbnailUrl = FileUtils.saveDataUrlToCache(thumbnailDataUrl);
                CanvasAsset canvasAsset = new CanvasAsset(videoUrl, videoThumbnailUrl, videoOrigin, false);
                respondToAction(payload.messageId, canvasAsset.toJson());
                S3UploadService.uploadCanvasAsset(getContext(), canvasAsset, mS3UploadServiceSessionKey);
            } catch (Exception e) {
                e.printStackTrace();
                respondToAction(payload.messageId, false);
            }
        }

        /**
         * The feature flag is read again on every message, so a change takes effect with the next
         * recording.
         */
        private void handleScreenRecordingAdded(WebCreativeToolPayload payload) {
            FeatureFlagManager mFeatureFlagManager = FeatureFlagManager.getInstance();
            boolean canvasVideoEnabled = mFeatureFlagManager.evaluateFlagForBooleanFeature("enable-canvas-video");
            if (canvasVideoEnabled) {
                handleOnVideoAdded(payload, CanvasAsset.VideoOrigin.SCREEN_RECORDING);
            } else {
                // With the flag off, only the video is cached. The thumbnail stays as the raw data
                // URL on the asset, and the upload goes through startAssetUpload with the file
                // path, not uploadCanvasAsset.
                String videoDataUrl = payload.parameters.videoDataUrl;
                try {
                    String canvasAssetUrl = FileUtils.saveDataUrlToCache(videoDataUrl);
                    CanvasAsset canvasAsset = new CanvasAsset(canvasAssetUrl, null, CanvasAsset.VideoOrigin.SCREEN_RECORDING, false);
                    canvasAsset.canvasThumbnailUrl = payload.parameters.thumbnailDataUrl;
                    respondToAction(payload.messageId, canvasAsset.toJson());
                    S3UploadService.startAssetUpload(getContext(), canvasAssetUrl, mS3UploadServiceSessionKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    respondToAction(payload.messageId, false);
                }
            }
        }
    }

    /* Helper methods to communicate with WebView via Javascript. */
    public void onUpdateAssetsUploadProgress(float progress) {
        // The float is written as a JavaScript literal; 0.5f produces
        // nativeBridge.onUpdateAssetUploadsProgress(0.5);.
        this.evaluateJavascript("nativeBridge.onUpdateAssetUploadsProgress(" + progress + ");", null);
    }
    public void onShowAssetsUploadProgress(float progress) {
        this.evaluateJavascript("nativeBridge.onShowAssetUploadsProgress(" + progress + ");", null);
    }
    public void onHideAssetsUploadProgress() {
        this.evaluateJavascript("nativeBridge.onHideAssetUploadsProgress();", null);
    }
    public void onPlusStatusUpdated(JSONObject plusStatus) {
        // JSONObject's string form is spliced in as an object literal argument.
        this.evaluateJavascript("nativeBridge.onPlusStatusUpdated(" + plusStatus + ");", null);
    }
    public void respondToAction(String messageId, boolean success) {
        // The id is placed inside double quotes and the boolean becomes a bare literal; id 42 with
        // true gives nativeBridge.respond("42", true);.
        String script = "nativeBridge.respond(\"" + messageId + "\", " + success + ");";
        this.evaluateJavascript(script, null);
    }
    public void respondToAction(String messageId, String localFileURI) {
        // Used for file URIs; the value is passed to the page as a quoted string.
        String script = "nativeBridge.respond(\"" + messageId + "\", \"" + localFileURI + "\");";
        this.evaluateJavascript(script, null);
    }
    public void respondToAction(String messageId, JSONObject canvasAssetJson) {
        // The JSON text becomes an object literal argument; a null object is written as null.
        String script = "nativeBridge.respond(\"" + messageId + "\", " + canvasAssetJson + ");";
        this.evaluateJavascript(script, null);
    }
    public void respondToAction(String messageId, JSONArray canvasAssetJsonArray) {
        String script = "nativeBridge.respond(\"" + messageId + "\", " + canvasAssetJsonArray + ");";
        this.evaluateJavascript(script, null);
    }
    public void respondToAction(String messageId, HashMap<String, String> canvasAssetMap) {
        // The map is turned into a JSONObject so it is sent with the same object-literal form.
        respondToAction(messageId, new JSONObject(canvasAssetMap));
    }
    public void onDestroy() {
        // Cancels the pending link-details callback so a late success or failure does not reach
        // this view after teardown.
        if (mLinkDetailsRequestCallback != null) {
            mLinkDetailsRequestCallback.cancel();
            mLinkDetailsRequestCallback = null;
        }
    }
    /**
     * Only the most recent link-details request is kept; starting another replaces this reference.
     */
    private NetworkAdaptor.APICallback<LinkDetailsResponse> mLinkDetailsRequestCallback;
    public void sendLinkDetailsRequest(WebCreativeToolPayload payload) {
        // On success the preview image is cached and uploaded, and the page receives the details
        // JSON with encoded_image set to the local file URI. Failure, or any exception while
        // handling success, answers false.
        mLinkDetailsRequestCallback = new NetworkAdaptor.APICallback<LinkDetailsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                respondToAction(payload.messageId, false);
            }

            @Override
            public void success(LinkDetailsResponse response) {
                try {
                    // Save to local cache
                    String imageFilePath = FileUtils.saveDataUrlToCache(response.getEncodedImageWithMimeType());

                    // Upload to S3
                    S3UploadService.startAssetUpload(getContext(), imageFilePath, mS3UploadServiceSessionKey);

                    // Create link details data object and send back to the web
                    JSONObject linkDetailsDataObjectJson = response.convertToJson();
                    // Add the local cache file url of the image as the encoded_image property.
                    linkDetailsDataObjectJson.put("encoded_image", "file://" + imageFilePath);
                    respondToAction(payload.messageId, linkDetailsDataObjectJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    respondToAction(payload.messageId, false);
                }
            }
        };
        // The URL to look up comes from the linkURL parameter of the page's message.
        NetworkAdaptor.getLinkDetails(payload.parameters.linkURL, mLinkDetailsRequestCallback);
    }
}
