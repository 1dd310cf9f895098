/*
 * Answers the web page's request for app configuration. handleJavascriptMessageAsync turns the
 * message's action string into an AppConfigJSAction. For getAppConfig it returns an
 * already-completed deferred holding a map of build and environment values, and any other action
 * name yields null rather than a deferred.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.common.base.Enums;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.CompletableDeferredKt;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage;
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public final class AppConfigJavascriptHandler extends
    JavascriptHandler<AppConfigJavascriptPayload, AppConfigNamespace> {

  public AppConfigJavascriptHandler(ServerBridgeWebView webView) {
    super(webView);
  }

  @Override
  public AppConfigNamespace getNamespace() {
    return new AppConfigNamespace();
  }

  @Override
  protected Object handleJavascriptMessageAsync(
      JavascriptMessage<AppConfigJavascriptPayload> message, Continuation<? super Deferred<? extends Object>> $completion) {
    // The enum lookup matches the exact constant name, so an action such as "GetAppConfig" falls
    // back to unknown.
    AppConfigJSAction action = Enums.getIfPresent(AppConfigJSAction.class, message.getAction())
        .or(AppConfigJSAction.unknown);
    switch (action) {
      case getAppConfig:
        return handleGetAppConfigMessageAsync(message);
      case unknown:
        return null;
      default:
        // Reached only if a constant is added to AppConfigJSAction without a matching case here.
        throw new NoWhenBranchMatchedException();
    }
  }

  private final Deferred<Map<String, Object>> handleGetAppConfigMessageAsync(
      JavascriptMessage<AppConfigJavascriptPayload> message) {
    // The endpoint and classroom flag are read on every call, so a change in NetworkAdaptor or
    // AppConfig shows up in the next request; the build type, version and build number are fixed
    // values.
    Map<String, Object> appDelegateData = MapsKt.mapOf(
        TuplesKt.to("buildType", "release"),
        TuplesKt.to("mcamApiEndpoint",
            NetworkAdaptor.getInstance().getApiEndPoint()),
        TuplesKt.to("isClassApp", AppConfig.getInstance().isClassroomApp()
        ),
        TuplesKt.to("version", "7.7.1"),
        TuplesKt.to("build", 1724600)
    );
    return CompletableDeferredKt.CompletableDeferred(appDelegateData);
  }

}
