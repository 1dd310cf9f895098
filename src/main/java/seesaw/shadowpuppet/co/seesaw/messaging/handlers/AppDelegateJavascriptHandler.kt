/*
 * Handles bridge messages in the appDelegate namespace. The action string is mapped to
 * AppDelegateJSAction, and any name not in the enum becomes unknown. An unknown action returns
 * null, which the base postMessage turns into an "Unrecognized Action" error reply. Every known
 * action calls the callback synchronously, except test, which does nothing. The handler then
 * returns an already completed deferred holding an empty success result, so awaiting it never
 * suspends.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

import com.google.common.base.Enums

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptSuccessEmptyResult
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView

class AppDelegateJavascriptHandler(webView: ServerBridgeWebView, private var appDelegateCallback: AppDelegateJavascriptHandlerCallback)
    : JavascriptHandler<AppDelegateJavascriptPayload, AppDelegateNamespace>(webView) {

    override suspend fun handleJavascriptMessageAsync(message: JavascriptMessage<AppDelegateJavascriptPayload>): Deferred<Any>? {
        // getIfPresent gives an absent Optional for unknown names, so a misspelled action falls
        // back to unknown instead of throwing.
        val action = Enums.getIfPresent(AppDelegateJSAction::class.java, message.action)
                .or(AppDelegateJSAction.unknown)
        return when (action) {
            AppDelegateJSAction.finishedLoadingApp -> {
                handleFinishLoadingAppMessageAsync(message)
            }
            AppDelegateJSAction.failedToRender -> {
                handleFailedToRenderMessageAsync(message)
            }
            AppDelegateJSAction.exit -> {
                handleExitMessageAsync(message)
            }
            AppDelegateJSAction.test -> {
                handleTestMessageAsync(message)
            }
            AppDelegateJSAction.unknown -> {
                // Null is the base class's signal for an unrecognized action.
                null
            }
        }
    }

    /**
     * A new namespace object is built on every read.
     */
    override val namespace: AppDelegateNamespace
        get() = AppDelegateNamespace()

    private fun handleExitMessageAsync(message: JavascriptMessage<AppDelegateJavascriptPayload>): Deferred<JavascriptSuccessEmptyResult> {
        // The callback runs before the reply is built, so an exception it throws becomes an error
        // reply instead of a success.
        appDelegateCallback.exitApp()
        return CompletableDeferred((JavascriptSuccessEmptyResult()))
    }

    private fun handleFailedToRenderMessageAsync(message: JavascriptMessage<AppDelegateJavascriptPayload>): Deferred<JavascriptSuccessEmptyResult> {
        // A missing or non-string "message" parameter makes this cast throw; postMessage catches
        // that and replies with an error map.
        val renderError = message.parameters?.get("message") as String
        appDelegateCallback.failedToRender(renderError)

        return CompletableDeferred((JavascriptSuccessEmptyResult()))
    }

    private fun handleFinishLoadingAppMessageAsync(message: JavascriptMessage<AppDelegateJavascriptPayload>): Deferred<JavascriptSuccessEmptyResult> {
        appDelegateCallback.finishedLoadingApp()
        return CompletableDeferred((JavascriptSuccessEmptyResult()))
    }

    private fun handleTestMessageAsync(message: JavascriptMessage<AppDelegateJavascriptPayload>): Deferred<JavascriptSuccessEmptyResult> {
        // Replies with success without touching the callback, so the bridge round trip can be
        // checked on its own.
        return CompletableDeferred((JavascriptSuccessEmptyResult()))
    }
}
