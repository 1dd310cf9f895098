/*
 * Routes WebView requests whose URL path matches a subclass-supplied list of paths through an
 * Apache HTTP client, adds a session cookie and the WebView's own request headers, and hands the
 * body back to the WebView; other URLs load normally. The WebResourceRequest overload only stores
 * the request headers and then calls super. The default implementation of super calls the URL
 * overload, so the headers from the newest request are in place when that overload builds its own
 * request.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * This webclient intercepts requests on specified path patterns
 * and adds authentication headers to them.
 *
 * Used for authenticated requests.
 */
public abstract class AuthenticatedWebClient extends WebViewClient {
    /**
     * Compiled lazily from getAuthenticatedPaths on first use and then reused, so later changes to
     * those paths have no effect.
     */
    private List<Pattern> mAuthenticatedPathPatterns;

    private Map<String, String> mSystemHeaders;

    protected abstract String[] getAuthenticatedPaths();

    private List<Pattern> getAuthenticatedPathPatterns() {
        if (null == mAuthenticatedPathPatterns) {
            mAuthenticatedPathPatterns = new ArrayList<>();
            String[] authenticatedPaths = getAuthenticatedPaths();
            for (String path : authenticatedPaths) {
                Pattern pattern = Pattern.compile("/" +  path + "/*", Pattern.CASE_INSENSITIVE);
                mAuthenticatedPathPatterns.add(pattern);
            }
        }
        return mAuthenticatedPathPatterns;
    }

    private BasicHeader getAuthHeader() {
    	// Sends the current session token as an authToken cookie.
    	String teacherCredentials = "authToken=" + Session.getInstance().getSessionToken();

    	return new BasicHeader("Cookie", teacherCredentials);
    }

    private List<BasicHeader> getHeaders() {
    	List<BasicHeader> headers = new ArrayList<>();
    	headers.add(getAuthHeader());

        // Null until the request overload has run at least once; each header is copied as given,
        // after the cookie.
        if (mSystemHeaders != null) {
            for (String key : mSystemHeaders.keySet()) {
                headers.add(new BasicHeader(key, mSystemHeaders.get(key)));
            }
        }

    	return headers;
    }

    /**
     * These two values only supply the MIME type and encoding for the WebResourceResponse; they
     * are never sent as request headers.
     */
    private BasicHeader getMimeTypeHeader() {
    	return new BasicHeader("mimeType", "text/html");
    }

    private BasicHeader getEncodingHeader() {
    	return new BasicHeader("encoding", "UTF-8");
    }

    private boolean urlRequiresAuthentication(String url) {
    	List<Pattern> patterns = getAuthenticatedPathPatterns();
    	for (Pattern pattern : patterns) {
    		Matcher matcher = pattern.matcher(Uri.parse(url).getPath());
    		if (matcher.find()) {
    			return true;
    		}
    	}

    	return false;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	if (!urlRequiresAuthentication(url)) {
    		return super.shouldInterceptRequest(view, url);
    	}

        // The fetch runs synchronously on the thread that WebView calls this on, and it is always
        // a GET.
        DefaultHttpClient client = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet(url);
        List<BasicHeader> headers = getHeaders();
        for (BasicHeader header : headers) {
        	httpGet.addHeader(header);
		}
        // If execution or reading the body throws, the stream stays null and the WebView still
        // gets a text/html response with no data.
        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(httpGet);
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream inputStream = null;
        if (null != httpResponse && httpResponse.getEntity() != null) {
            try {
                inputStream = httpResponse.getEntity().getContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        WebResourceResponse resourceResponse = new WebResourceResponse(getMimeTypeHeader().getValue(), getEncodingHeader().getValue(), inputStream);

        return resourceResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        mSystemHeaders = request.getRequestHeaders();
        return super.shouldInterceptRequest(view, request);
    }
}
