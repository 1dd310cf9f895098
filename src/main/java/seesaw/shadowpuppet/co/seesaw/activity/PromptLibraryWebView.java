/*
 * Hosts the prompt library web page and lets the app talk to it. configure sets up the view and
 * installs the authenticated client. Each load method builds a URL from the API endpoint and first
 * tells that client whether the load is a new base page or a back stack page. The notify and
 * respond methods call functions on the page's nativeBridge object. configure (or
 * setWebViewClient) must run before any load method, because those methods use the client field,
 * which only setWebViewClient assigns.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptLibraryPresenter;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryAuthenticatedWebClient;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptLibraryWebView extends WebView
{
    /**
     * Assigned only in the setWebViewClient override. Load methods use it to flag each load before
     * calling loadUrl.
     */
    private PromptLibraryAuthenticatedWebClient mWebClient;

    private final static String bridge = "nativeBridge";

    public PromptLibraryWebView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public void bookmarkDidSucceed(String labelID, String promptID)
    {
        // The page function gets the prompt ID first and the label ID second, the reverse of this
        // method's parameter order.
        String javaScript = "nativeBridge.bookmarkDidSucceed(\"" + promptID + "\", \"" + labelID + "\");";
        // The null callback means the script's return value is ignored.
        evaluateJavascript(javaScript, null);
    }

    public void collectionWasDeleted()
    {
        evaluateJavascript("nativeBridge.collectionWasDeleted();", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configure(PromptLibraryAuthenticatedWebClient.WebClientCallback presenterCallback)
    {
        //get settings for webview
        WebSettings webSettings = this.getSettings();

        //set background color
        this.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.webview_background_color));

        //enable javascript
        webSettings.setJavaScriptEnabled(true);

        //add app's user agent string to webview user agent
        SeesawApplication application = Session.getInstance().getApplication();
        // Produces a suffix such as "AndroidSeesawClassroom/<versionName>/<buildNumber>".
        String SeesawUserAgentSuffix = "AndroidSeesawClassroom/" + application.getVersionName() + "/" + application.getBuildNumber();
        // Appending after a space keeps the default WebView user agent and adds the app suffix at
        // the end.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + SeesawUserAgentSuffix);

        //set webview client
        PromptLibraryAuthenticatedWebClient client = new PromptLibraryAuthenticatedWebClient(presenterCallback);
        // Going through the overridden setWebViewClient is what stores the client in mWebClient.
        this.setWebViewClient(client);

        // Consume all long clicks on the web view.
        this.setOnLongClickListener(v -> true);
    }

    public void didTryToBookmark(String promptID, boolean success)
    {
        // The result reaches the page as the quoted string "true" or "false", not as a JavaScript
        // boolean.
        String bookmarkValue = success ? "true" : "false";
        String javaScript = "nativeBridge.didTryToBookmark(\"" + promptID + "\", \"" + bookmarkValue + "\");";
        evaluateJavascript(javaScript, null);
    }

    public String getCurrentPathWithQueryParams()
    {
        // For example, a current URL of <endpoint>/pages/activity_library?subject=math gives back
        // "/pages/activity_library?subject=math".
        Uri currentUri = Uri.parse(this.getUrl());

        // Build URI with only path and query. (No host, scheme, etc.)
        return new Uri.Builder()
                .path(currentUri.getPath())
                .encodedQuery(currentUri.getEncodedQuery())
                .toString();
    }

    /*
    Returns true when web view is currently at the url it initially loaded with.
     */
    public boolean isAtBaseUrl()
    {
        return copyBackForwardList().getCurrentIndex() == 0;
    }

    public boolean isCurrentUrlDirectlyBeforeBaseUrl()
    {
        // True when the current history entry is the second one, so a single step back lands on
        // the first page loaded.
        return copyBackForwardList().getCurrentIndex() == 1;
    }

    /* Loads web view with Path using Seesaw Web API End Point
     */
    public void loadPathWithBaseUrl(String path)
    {
        // The flag is set before loadUrl so the client can classify the page when it loads. The
        // path is joined after a "/", so it should not start with one.
        mWebClient.setFlagForIsLoadingBackstackUrl();
        String apiEndPoint = NetworkAdaptor.getInstance().getApiEndPoint();
        String pathWithEndPoint = apiEndPoint + "/" + path;
        loadUrl(pathWithEndPoint);
    }
    public void loadUrlWithAuthorProfileIdAsBaseUrl(String authorProfileID)
    {
        // An author profile page is loaded as a new base page rather than a back stack page.
        mWebClient.setFlagForIsLoadingBaseUrl();
        String apiEndPoint = NetworkAdaptor.getInstance().getApiEndPoint();
        String url = apiEndPoint + "/pages/activity_library/profile/" + authorProfileID;
        loadUrl(url);
    }

    public void loadUrlWithCollection(String labelURL)
    {
        // Collection pages are flagged as back stack loads, unlike public collections, which
        // become the base page.
        mWebClient.setFlagForIsLoadingBackstackUrl();
        String apiEndPoint = NetworkAdaptor.getInstance().getApiEndPoint();
        String collectionUrl = apiEndPoint + "/pages/activity_library/collection/" + labelURL;
        loadUrl(collectionUrl);
    }

    public void loadUrlWithGradeAndSubject(String url,
                                           String gradeLevel,
                                           String subject,
                                           boolean updateBaseUrl,
                                           String recentlyAddedID)
    {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        // Dropping the existing query means filters from the previous page are replaced, not
        // stacked. The scheme, host and path are kept.
        uriBuilder.clearQuery();

        // The "all subjects" value means no filter, so no subject parameter is added. The same
        // holds for grades below.
        if(subject != null && !subject.equals(PromptLibraryPresenter.PROMPT_LIBRARY_ALL_SUBJECTS_STRING))
        {
            uriBuilder.appendQueryParameter(PromptLibraryPresenter.SUBJECT_URL_QUERY_PARAMETER, subject);
        }

        if(gradeLevel != null && !gradeLevel.equals(PromptLibraryPresenter.PROMPT_LIBRARY_ALL_GRADES_STRING))
        {
            uriBuilder.appendQueryParameter(PromptLibraryPresenter.GRADE_LEVEL_URL_QUERY_PARAMETER, gradeLevel);
        }

        if(recentlyAddedID != null)
        {
            // This parameter is always appended last, which is why reload can cut it and
            // everything after it.
            uriBuilder.appendQueryParameter(PromptLibraryPresenter.RECENTLY_ADDED_PROMPT_QUERY_PARAMETER, recentlyAddedID);
        }

        // The caller decides whether this filtered page becomes the new base page or a back stack
        // page.
        if(updateBaseUrl)
        {
            mWebClient.setFlagForIsLoadingBaseUrl();
        }
        else
        {
            mWebClient.setFlagForIsLoadingBackstackUrl();
        }

        loadUrl(uriBuilder.toString());
    }

    public void loadUrlWithPublicCollection(String review_code)
    {
        // The public collection is addressed by its review code and loaded as the new base page,
        // with audience=public fixed in the query.
        mWebClient.setFlagForIsLoadingBaseUrl();
        String apiEndPoint = NetworkAdaptor.getInstance().getApiEndPoint();
        String url = apiEndPoint +
                "/pages/activity_library/collection/" +
                review_code +
                "?audience=public";
        loadUrl(url);
    }

    public void loadUrlWithRelatedActivities(String path, String promptID)
    {
        mWebClient.setFlagForIsLoadingBaseUrl();

        Uri baseUrl = Uri.parse(NetworkAdaptor.getInstance().getApiEndPoint());
        // withAppendedPath adds the segment to the endpoint path. appendQueryParameter then
        // encodes the values, so a path like "a/b" is sent as a%2Fb.
        Uri url = Uri.withAppendedPath(baseUrl, "pages/activity_library/related_activities");
        Uri fullUri = url.buildUpon()
                .appendQueryParameter("library_prompt_id", promptID)
                .appendQueryParameter("path", path)
                .build();
        loadUrl(fullUri.toString());
    }

    public void newCollectionWasAdded()
    {
        evaluateJavascript("nativeBridge.newCollectionWasAdded();", null);
    }

    public void promptWasAddedToCollection(String promptID, String labelID)
    {
        // Here the prompt ID and label ID are passed to the page in the same order as the
        // parameters.
        String javaScript = "nativeBridge.promptWasAddedToCollection(\"" + promptID + "\", \"" + labelID + "\");";
        evaluateJavascript(javaScript, null);
    }

    public void promptWasRemovedFromCollection(String promptID, String labelID)
    {
        String javaScript = "nativeBridge.promptWasRemovedFromCollection(\"" + promptID + "\", \"" + labelID + "\");";
        evaluateJavascript(javaScript, null);
    }

    @Override
    public void reload()
    {
        /***************************************************************
         If the url carries the recently added prompt parameter, load
         it again with that parameter and everything after it removed.
         ***************************************************************/

        String currentUrl = this.getUrl();

        // For example, "<base>?subject=math&<param>=42" becomes "<base>?subject=math". The "- 1"
        // also removes the '&' or '?' in front of the parameter name.
        if(currentUrl.contains(PromptLibraryPresenter.RECENTLY_ADDED_PROMPT_QUERY_PARAMETER))
        {
            StringBuilder builder = new StringBuilder(currentUrl);
            builder.replace(currentUrl.indexOf(PromptLibraryPresenter.RECENTLY_ADDED_PROMPT_QUERY_PARAMETER) - 1, currentUrl
                    .length(), "");

            loadUrl(builder.toString());
        }
        else
        {
            // Without that parameter the normal WebView reload runs.
            super.reload();
        }
    }

    public void respondToAction(String action, boolean bool)
    {
        // The action goes in single quotes, and the boolean is inserted as a JavaScript literal
        // true or false.
        String javaScript = "nativeBridge.respond('" + action + "', " + bool + ");";
        evaluateJavascript(javaScript, null);
    }

    /**
     * A null messageData reaches the page as the string "null", because String.valueOf converts it
     * before quoting.
     */
    public void respondToAction(String action, String messageData)
    {
        // Quote and escape the message so it stays a single JavaScript string literal.
        String javaScript = "nativeBridge.respond(\"" + action + "\", " + JSONObject.quote(String.valueOf(messageData)) + ");";
        evaluateJavascript(javaScript, null);
    }

    public void respondToAction(String action, JSONObject messageData)
    {
        // The JSONObject's text is inserted as an object literal, so the page receives an object
        // rather than a string.
        String javaScript = "nativeBridge.respond(\"" + action + "\", " + messageData + ");";
        evaluateJavascript(javaScript, null);
    }

    public void respondToWebViewActionWithBoolean(Activity activity, String action, boolean bool)
    {
        // Nothing is sent once the activity is finishing. Otherwise the call is posted to the UI
        // thread, where WebView calls must run, so it is safe to call from background callbacks.
        if(! activity.isFinishing())
        {
            activity.runOnUiThread(() -> respondToAction(action, bool));
        }
    }

    public void respondToWebViewActionWithString(Activity activity, String action, String messageData)
    {
        if(!activity.isFinishing())
        {
            activity.runOnUiThread(() -> respondToAction(action, messageData));
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client)
    {
        // Rejecting any other client type keeps mWebClient usable by the load methods. The error
        // is thrown directly, so it does not depend on assertions being enabled.
        if(!(client instanceof PromptLibraryAuthenticatedWebClient))
        {
            throw new AssertionError("Must use PromptLibraryAuthenticatedWebClient with PromptLibraryWebView");
        }

        super.setWebViewClient(client);
        mWebClient = (PromptLibraryAuthenticatedWebClient) client;
    }
}
