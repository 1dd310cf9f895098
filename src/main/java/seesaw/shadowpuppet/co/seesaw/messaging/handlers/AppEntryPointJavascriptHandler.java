/*
 * Tells the page how the app was opened. The constructor stores an optional push-notification map
 * and an optional deep-link string, and each handleNativeEntry request returns a map holding at
 * most one of them, then clears the field it used. Push notifications take priority, so when both
 * are set the first request gets "pushNotification", the second gets "universalLink", and later
 * requests get an empty map. Unknown actions return null.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.common.base.Enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.CompletableDeferredKt;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage;
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView;

public final class AppEntryPointJavascriptHandler extends
    JavascriptHandler<JavascriptMessagePayload, AppEntryPointNamespace> {

  /**
   * Null when no notification was given or once it has been delivered.
   */
  private Map<String, String> pushNotificationPayload;

  private String deepLinkUriString;

  public AppEntryPointJavascriptHandler(ServerBridgeWebView webView,
      Map<String, String> pushNotificationPayload, String deepLinkUriString) {
    super(webView);
    this.pushNotificationPayload = pushNotificationPayload;
    this.deepLinkUriString = deepLinkUriString;
  }

  @Override
  public AppEntryPointNamespace getNamespace() {
    return new AppEntryPointNamespace();
  }

  @Override
  protected Object handleJavascriptMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message, Continuation<? super Deferred<? extends Object>> $completion) {
    AppEntryPointJavascriptAction action = Enums
        .getIfPresent(AppEntryPointJavascriptAction.class, message.getAction())
        .or(AppEntryPointJavascriptAction.unknown);
    switch (action) {
      case handleNativeEntry:
        return handleNativeEntry(message);
      case unknown:
        return null;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  private final Deferred<Map<String, Object>> handleNativeEntry(
      JavascriptMessage<JavascriptMessagePayload> message) {
    // The map stays empty when neither field is set, so the page then receives an empty map rather
    // than null.
    Map<String, Object> appDelegateData = new LinkedHashMap<>();
    // The fields are copied to locals before being cleared, so the value put in the map is the one
    // read here.
    Map<String, String> localPushNotificationPayload = pushNotificationPayload;
    String localDeepLinkUriSTring = deepLinkUriString;
    // Each entry point is handed over only once
    if (localPushNotificationPayload != null) {
      appDelegateData.put("pushNotification", localPushNotificationPayload);
      pushNotificationPayload = null;
    } else if (localDeepLinkUriSTring != null) {
      appDelegateData.put("universalLink", localDeepLinkUriSTring);
      deepLinkUriString = null;
    }

    return CompletableDeferredKt.CompletableDeferred(appDelegateData);
  }

}
