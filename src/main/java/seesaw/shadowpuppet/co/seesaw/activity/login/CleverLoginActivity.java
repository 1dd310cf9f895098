/*
 * Signs a teacher or student in through Clever's OAuth page, shown in an embedded WebView.
 * onCreate reads the session type from the launching intent, wipes and configures the WebView,
 * then loads the authorize page. A WebViewClient catches the redirect to the custom scheme, takes
 * access_token from it and posts it, with the session type name, to the login API. On success,
 * teachers go to LoginUtils handling, students with classes go home, and students without classes
 * go to the join-class-code flow, whose result comes back here. On failure the error is shown and
 * the page is reset and reloaded.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.LoginUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.UrlUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class CleverLoginActivity extends ToolbarBaseActivity {

	private WebView mWebView;
	/**
	 * Intent extra key; its value must be a Session.SessionType, because signInCleverUser sends
	 * its name() and switches on it.
	 */
	public static final String REQUEST_KEY_SESSION_TYPE = "REQUEST_KEY_SESSION_TYPE";
	private Session.SessionType mSessionType;
	/**
	 * Asks for response_type=token, so the token arrives in the redirect URL itself; the
	 * redirect_uri prefix must match the check in shouldOverrideUrlLoading or the token is never
	 * caught.
	 */
	private static final String CLEVER_LOGIN_URL = "https://clever.com/oauth/authorize?response_type=token&client_id=CLEVER_CLIENT_ID&redirect_uri=clever-CLEVER_CLIENT_ID://oauth";
	/**
	 * Kept so onStop can cancel a pending login request; each sign-in attempt replaces it.
	 */
	private NetworkAdaptor.APICallback<AccountLoginResponse> mCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clever_login);
		mSessionType = (Session.SessionType) getIntent().getSerializableExtra(REQUEST_KEY_SESSION_TYPE);

		mWebView = (WebView) findViewById(R.id.web_view);
		prepareWebView();
		doLoginWebView();
	}

	@Override
	protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
		return ToolbarLeftButtonMode.BACK;
	}

	@Override
	protected String getToolbarCenterTitle() {
		return getString(R.string.title_activity_clever_sign_in);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here drops the login result if the user leaves while the request is in
		// flight.
		if (mCallback != null) {
			mCallback.cancel();
		}
	}

	private void prepareWebView() {
		// Wiping history, form data, cache and cookies first stops an earlier Clever session from
		// being reused, so each visit asks for a fresh sign-in.
		clearWebViewState();
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Hardware layer on KitKat and newer, software layer below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
	}

	private void clearWebViewState() {
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		// removeAllCookie clears every cookie in the WebView cookie store, not only Clever's.
		CookieManager.getInstance().removeAllCookie();
	}

	private void doLoginWebView() {
		mWebView.loadUrl(CLEVER_LOGIN_URL);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from trying to load the custom-scheme redirect;
				// any other URL returns false and loads normally.
				if (url.startsWith("clever-CLEVER_CLIENT_ID://oauth")) {
					Map<?, ?> params = UrlUtils.getQueryParamsForDeepLink(url);
					// If the map has no access_token entry, accessToken is null and is still
					// passed to the login call.
					String accessToken = (String) params.get("access_token");
					signInCleverUser(accessToken);
					return true;
				}

				return false;
			}
		});
	}

	private void signInCleverUser(String accessToken) {
		mCallback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
			@Override
			public void failure(NetworkAdaptor.Error error) {
				DialogUtils.showApiError(CleverLoginActivity.this, error);
				// After a failed login the page is wiped and reloaded, so the user can sign in
				// again.
				clearWebViewState();
				doLoginWebView();
			}

			@Override
			public void success(AccountLoginResponse response) {
				// Cleared on success too, so the Clever session is not left in the WebView.
				clearWebViewState();
				switch (mSessionType) {
					case TEACHER:
						handleTeacherLoginResponse(response);
						break;
					case STUDENT:
						handleStudentLoginResponse(response);
						break;
				}
			}
		};
		NetworkAdaptor.loginWithClever(accessToken, mSessionType.name(), mCallback);
	}

	private void handleStudentLoginResponse(AccountLoginResponse response) {
		APIObjectList<MCClass> returnedClasses = response.person.attendClassList;
		// A null or empty class list means the student is not logged in here; the join-class
		// activity gets the response, and onActivityResult continues once a session exists.
		if (returnedClasses == null || returnedClasses.isEmpty()) {
			LoginUtils.startJoinClassCodeActivity(this, response);
		} else {
			Session.getInstance().login(response.person, response.userToken, Session.SessionType.STUDENT);
			startHomeActivity();
		}
	}

	private void handleTeacherLoginResponse(AccountLoginResponse response) {
		LoginUtils.handleTeacherLoginResponse(this, response);
	}

	private void startHomeActivity() {
		LoginUtils.startHomeActivity(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_CODE_JOIN_CLASS_RESULT) {
			// Home opens only if the join-class flow left a valid session; otherwise this screen
			// stays open.
			if (Session.getInstance().hasValidSession()) {
				startHomeActivity();
			}
		}
	}
}
