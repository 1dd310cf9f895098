package seesaw.shadowpuppet.co.seesaw.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

/**
 * Reports start, finish, back-stack additions and errors for library pages. The end of a load is
 * detected differently before and from API 23 (Marshmallow) onward.
 */
public class PromptLibraryAuthenticatedWebClient extends AuthenticatedWebClient {

    private WebClientCallback mCallback;

    private boolean mIsLoadingUrlForBackstack;
    private boolean mIsLoadingBaseUrl;

    //Pre Marshmallow, onPageFinished is called multiple times for each webview load.
    //To determine the true end of a page load on those versions of the SDK, we must
    //track if we are on the last URL in a request.
    private boolean mIsLastPageLoad;

    public PromptLibraryAuthenticatedWebClient(WebClientCallback callback) {
        mCallback = callback;
    }

    @Override
    protected String[] getAuthenticatedPaths() {
        // The only path handed to the base class as needing authentication.
        return new String[] {"pages"};
    }

    // region Callback

    public interface WebClientCallback {
        void didStartLoadingWebView();
        void didFinishLoadingWebView();
        void didAddUrlToBackstack();
        void didFailToLoadWebViewWithErrorDescription(String errorMessage);
    }

    // endregion

    // region Overridden Methods

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Posted so the callback runs after this WebView callback returns.
        view.post(() -> mCallback.didStartLoadingWebView());

        //Pre MM, we can track last page load here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Set on each start so the matching onPageFinished reports completion once.
            mIsLastPageLoad = true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //Pre MM, we can determine true page load end here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handlePageDidLoad(view);
        }

        // Cleared after firing, so a finish is reported here at most once per start.
        if (mIsLastPageLoad) {
            mCallback.didFinishLoadingWebView();
            mIsLastPageLoad = false;
        }
    }

    //Only available on SDK 23+
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        //Post MM, we can determine true page load here.
        handlePageDidLoad(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //Setting flag here to add on finish to back stack
        mIsLoadingUrlForBackstack = true;

        //return false so the WebView loads the url.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mCallback.didFailToLoadWebViewWithErrorDescription(description);
    }

    // endregion

    // region Public Methods

    public void setFlagForIsLoadingBaseUrl() {
        mIsLoadingBaseUrl = true;
    }

    public void setFlagForIsLoadingBackstackUrl() {
        mIsLoadingUrlForBackstack = true;
    }

    // endregion

    // region Private Methods

    private void handlePageDidLoad(WebView view) {
        // Completion is posted below, so the next onPageFinished must not report it again.
        mIsLastPageLoad = false;

        if (mIsLoadingUrlForBackstack) {
            view.post(() -> {
                mCallback.didAddUrlToBackstack();
                // Cleared inside the posted block, so the flag stays set until the callback has
                // run.
                mIsLoadingUrlForBackstack = false;
            });
        }

        if (mIsLoadingBaseUrl) {
            // Clearing history here leaves the base page as the WebView's first entry.
            view.clearHistory();
            mIsLoadingBaseUrl = false;
        }

        view.post(() -> mCallback.didFinishLoadingWebView());
    }

    // endregion

}
