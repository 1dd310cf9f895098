/*
 * Base class for web-page bridge handlers. postMessage is exposed to page scripts; it parses the
 * JSON payload with Gson inside a main-dispatcher coroutine and passes it to the subclass's
 * handleJavascriptMessageAsync. It then awaits the deferred result and replies through the web
 * view under the message's messageId. The reply's form depends on the result's runtime type.
 * Subclasses also provide the namespace whose name and actions identify them.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptSuccessEmptyResult
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView

abstract class JavascriptHandler<T : JavascriptMessagePayload, N : JavascriptNamespace>(private val webView: ServerBridgeWebView) {

    private companion object {

        /**
         * For example, IllegalArgumentException("Unrecognized Action") becomes kind=error,
         * errorCode=Unrecognized Action; an exception with a null message gives errorCode
         * "unknown".
         */
        fun getJsonMessageFromException(exception: Exception): Map<String, String> {
            return mapOf("kind" to "error", "errorCode" to (exception.message ?: "unknown"))
        }
    }

    /**
     * Return null for an unrecognized action; the deferred's value type decides how the reply is
     * sent.
     */
    abstract protected suspend fun handleJavascriptMessageAsync(message: JavascriptMessage<T>): Deferred<*>?

    private fun handleMessageResponse(response: Any?, messageId: String) {
        // Branches are tested in order, so a value matching several types takes the first. A value
        // of any unlisted type sends no reply at all.
        when (response) {
            is JavascriptMessagePayload -> {
                webView.respondToAction(messageId, response)
            }
            is JavascriptSuccessEmptyResult -> {
                // An empty success reply carries only the messageId.
                webView.respondToAction(messageId)
            }
            is String -> {
                webView.respondToAction(messageId, response)
            }
            is JSONObject -> {
                webView.respondToAction(messageId, response)
            }
            is Map<*, *> -> {
                webView.respondToAction(messageId, response)
            }
            is Exception -> {
                webView.respondToAction(messageId, getJsonMessageFromException(response))
            }
            else -> {
            }
        }
    }

    @JavascriptInterface
    fun postMessage(payload: String) {
       // Each call gets its own scope and Job, tied to no lifecycle; the Main dispatcher moves
       // work off the thread that calls JavascriptInterface methods, so replies reach the web view
       // on the main thread.
       CoroutineScope(Dispatchers.Main + Job()).launch {
           val token = object : TypeToken<JavascriptMessage<T>>() {}.type
           // A payload that cannot be parsed has no messageId to reply to, so it is dropped.
           val parsed = try {
               Gson().fromJson<JavascriptMessage<T>>(payload, token)
           } catch (e: Exception) {
               null
           } ?: return@launch
           try {
               // A null deferred or a null awaited value goes through the elvis branch and becomes
               // an "Unrecognized Action" error reply.
               handleJavascriptMessageAsync(parsed)?.await()?.let {
                   handleMessageResponse(it, parsed.messageId)
               } ?: IllegalArgumentException("Unrecognized Action").let {
                   handleMessageResponse(it, parsed.messageId)
               }
           } catch (e: Exception) {
               // Exceptions thrown while handling or awaiting are sent back as an error map, not
               // rethrown.
               handleMessageResponse(e, parsed.messageId)
           }
       }
    }

    /**
     * Supplied by each subclass.
     */
    abstract val namespace: N
}
