/*
 * Hosts a bundled HTML page that renders a collection item's pages and exchanges messages with it
 * over a JavaScript interface. configure must be called before the view is used. It stores the
 * callback and the starting page, enables JavaScript, appends an app name/version/build suffix to
 * the user agent, registers the message handler under androidBridge, and loads the asset page. The
 * page posts JSON messages to processMobile1upMessage, which decodes them on the main thread,
 * forwards each action to the callback, and answers by calling nativeBridge.respond with the
 * message id and a value. For requestOneUpData, that value is the item's page data, the initial
 * page index and the feature flags.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class CollectionItemDetailsWebView extends WebView {

    /**
     * Global name under which the handler is exposed to page scripts; the asset page reaches
     * processMobile1upMessage through it.
     */
    private static final String ANDROID_BRIDGE = "androidBridge";

    private CollectionItemDetailsWebViewCallback mCallback;
    /**
     * Page to show first; it is sent to the page as initialPageIndex in the requestOneUpData
     * reply.
     */
    private int mInitialPageIndex = 0; //zero-indexed

    public CollectionItemDetailsWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sets up settings, clients and the bridge, then starts loading. The bridge is added before
     * loadUrl, so the page can reach it from its first script.
     */
    public void configure(CollectionItemDetailsWebViewCallback callback, int initialPageIndex) {
        mCallback = callback;
        mInitialPageIndex = initialPageIndex;

        WebSettings webSettings = getSettings();
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.webview_background_color));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // for video content -- allow autoplay without user interaction
        // TODO: if we ever make this WebView interact outside of the video content, we may
        // need to disable this
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        Session session = Session.getInstance();
        SeesawApplication application = session.getApplication();
        // For example, name N, version 1.2 and build 34 give N/1.2/34, which is appended to the
        // default agent string after a space.
        String customUserAgentString = Constants.WEBVIEW_USER_AGENT_NAME + "/"
                + application.getVersionName() + "/"
                + application.getBuildNumber();
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + customUserAgentString);

        // WebChromeClient are events around the WebView proper, like onHideCustomView
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // signal that we don't support the HTML video fullscreen event
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }
        });

        // The handler keeps the callback that mCallback holds at this moment.
        CollectionItemDetailsWebViewMessageHandler messageHandler =
                new CollectionItemDetailsWebViewMessageHandler(mCallback);

        //This is the message channel that javascript will use to talk to Java
        addJavascriptInterface(messageHandler,ANDROID_BRIDGE);
        loadUrl("file:///android_asset/android_1up.html");

        // Returning true consumes every long click, so the WebView's default long-press handling
        // never runs.
        setOnLongClickListener(v -> true);
        requestFocusFromTouch();
    }

    /**
     * Holds the parameters of every action; each action reads only its own fields, and the rest
     * stay null or false. Fields map to the JSON keys named in the annotations, for example the
     * errorType key fills errorAlertType.
     */
    private class CollectionItemDetailsPayloadParameters implements Serializable {
        @SerializedName("externalUrl") public String externalUrl;
        @SerializedName("willZoom") public boolean willZoom;
        @SerializedName("pageIndex") public Integer pageIndex;
        @SerializedName("errorType") public String errorAlertType;
        @SerializedName("errorTitle") public String errorAlertTitle;
        @SerializedName("errorMessage") public String errorAlertMessage;
        @SerializedName("jsError") public String jsError;
    }

    /**
     * Top-level message: action selects the branch in processMobile1upMessage, and messageId is
     * echoed back in the reply so the page can match it to its request.
     */
    private class CollectionItemDetailsPayload implements Serializable {
        @SerializedName("parameters") public CollectionItemDetailsPayloadParameters parameters;
        @SerializedName("action") public String action;
        @SerializedName("messageId") public String messageId;
    }

    /** A callback interface for webview client */
    public interface CollectionItemDetailsWebViewCallback {

        /** The page has been been loaded */
        void didFinishLoading();

        /** Link with external URI has been clicked, handle link appropriately */
        void followExternalLink(Uri uri);

        /** The WebView has handled onPress event */
        void handleOnPress();

        /** The WebView has handled a double tap event, and is passing the zoom state (in or out) back to Java */
        void handleDoubleTap(boolean willZoom);

        /** The WebView has signaled that the collection item has paged */
        void handleDidPage(int pageIndex);

        /** The WebView has encountered an error and would like the Java environment to show an alert */
        void handleErrorAlert(String errorAlertType, String errorAlertTitle, String errorAlertMessage);

        /** The WebView encountered an error in Javascript */
        void handleJavascriptError(String errorType, String error);

        /** The WebView encountered an unrecognized Mobile 1-Up action */
        void handleUnrecognizedAction();

        /** The WebView is requesting cached item data */
        Item retrieveItemData();

        /** The WebView has started playing a video */
        void handleDidPlayVideo();
    }

    private class CollectionItemDetailsWebViewMessageHandler {
        /**
         * Posts work onto the main looper, because WebView calls JavascriptInterface methods on a
         * background thread.
         */
        private Handler mUIHandler;
        private CollectionItemDetailsWebViewCallback mWebViewCallback;

        public CollectionItemDetailsWebViewMessageHandler(CollectionItemDetailsWebViewCallback webViewCallback) {
            mWebViewCallback = webViewCallback;
            mUIHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Builds {item: {num_pages, pages}, initialPageIndex, featureFlags}. The pages are
         * serialized with Gson and reparsed into a JSONObject, so they nest as an object rather
         * than as an escaped string. If collectionPages does not serialize to a JSON object, the
         * JSONObject constructor throws JSONException.
         */
        private JSONObject getOneUpData(Item item) throws JSONException {
            Map<String, Object> oneUpData = new HashMap<>();
            Map<String, Object> itemData = new HashMap<>();
            itemData.put("num_pages", item.numCollectionPages);
            // pull out the object directly to avoid escaping
            String serializedSingle = new Gson().toJson(item.collectionPages);
            itemData.put("pages", new JSONObject(serializedSingle));
            oneUpData.put("item", new JSONObject(itemData));
            oneUpData.put("initialPageIndex", mInitialPageIndex);

            // add in feature flags
            oneUpData.put("featureFlags", new JSONObject(FeatureFlagManager.getInstance().getRawFeatureFlags()));

            return new JSONObject(oneUpData);
        }

        /**
         * The value is concatenated into the script as text, so a message id m with true becomes
         * nativeBridge.respond("m", true);.
         */
        private void respondToAction(String messageId, Boolean value) {
            CollectionItemDetailsWebView.this.evaluateJavascript(
                    "nativeBridge.respond(\"" + messageId + "\", " + value + ");",
                    null);
        }

        /**
         * JSONObject's string form is a JSON literal that is also valid JavaScript, so the page
         * receives it as a plain object.
         */
        private void respondToAction(String messageId, JSONObject value) {
            CollectionItemDetailsWebView.this.evaluateJavascript(
                    "nativeBridge.respond(\"" + messageId + "\", " + value + ");",
                    null);
        }

        @JavascriptInterface
        public void processMobile1upMessage(String serializedPayload) {
            // Parsing and dispatch both run on the UI thread, because the callbacks and
            // evaluateJavascript work with the view.
            mUIHandler.post(() -> {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // serializeNulls only changes output; when parsing, keys missing from the message
                // leave their fields at default values.
                gsonBuilder.serializeNulls();
                Gson gson = gsonBuilder.create();
                CollectionItemDetailsPayload payload = gson.fromJson(serializedPayload, CollectionItemDetailsPayload.class);
                String action = payload.action;
                // Each branch except requestOneUpData calls the callback and then replies true,
                // unrecognized actions included.
                switch (action) {
                    case "handleOnPress":
                        mWebViewCallback.handleOnPress();
                        respondToAction(payload.messageId, true);
                        break;
                    case "handleDoubleTap":
                        mWebViewCallback.handleDoubleTap(payload.parameters.willZoom);
                        respondToAction(payload.messageId, true);
                        break;
                    case "followExternalLink":
                        Uri uri = Uri.parse(payload.parameters.externalUrl);
                        mWebViewCallback.followExternalLink(uri);
                        respondToAction(payload.messageId, true);
                        break;
                    case "requestOneUpData":
                        // Replies with the item data instead of true; if building the JSON throws,
                        // only the stack trace is printed.
                        try {
                            Item item = mWebViewCallback.retrieveItemData();
                            JSONObject oneUpData = getOneUpData(item);
                            respondToAction(payload.messageId, oneUpData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "didFinishLoading":
                        mWebViewCallback.didFinishLoading();
                        respondToAction(payload.messageId, true);
                        break;
                    case "didPlayVideo":
                        mWebViewCallback.handleDidPlayVideo();
                        respondToAction(payload.messageId, true);
                        break;
                    case "didPage":
                        mWebViewCallback.handleDidPage(payload.parameters.pageIndex);
                        respondToAction(payload.messageId, true);
                        break;
                    case "errorAlertRequested":
                        mWebViewCallback.handleErrorAlert(payload.parameters.errorAlertType,
                                payload.parameters.errorAlertTitle,
                                payload.parameters.errorAlertMessage);
                        respondToAction(payload.messageId, true);
                        break;
                    case "reactError":
                        // Both JavaScript error actions share one callback and are told apart by
                        // the fixed type string passed as the first argument.
                        mWebViewCallback.handleJavascriptError("Android1UpReactError", payload.parameters.jsError);
                        respondToAction(payload.messageId, true);
                        break;
                    case "jsEventError":
                        mWebViewCallback.handleJavascriptError("Android1UpJSEventError", payload.parameters.jsError);
                        respondToAction(payload.messageId, true);
                        break;
                    default:
                        mWebViewCallback.handleUnrecognizedAction();
                        respondToAction(payload.messageId, true);
                }
            });
        }
    }

}
