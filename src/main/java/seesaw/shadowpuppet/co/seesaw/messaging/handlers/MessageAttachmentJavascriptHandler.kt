/*
 * Routes messages arriving from a web view bridge to a callback and returns a Deferred that
 * carries the reply. The action string is mapped to an enum constant, and any name that matches no
 * constant is treated as unknown, which yields null. Create and edit pass a pending deferred to
 * the callback, and the callback must complete it. Download passes the item on and returns a
 * result that is already complete.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

import com.google.common.base.Enums
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptSuccessEmptyResult
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView
import seesaw.shadowpuppet.co.seesaw.messaging.KotlinUtilsKt
import seesaw.shadowpuppet.co.seesaw.model.Item

class MessageAttachmentJavascriptHandler(
    webView: ServerBridgeWebView,
    private var messageAttachmentCallback: MessageAttachmentJavascriptHandlerCallback
) : JavascriptHandler<JavascriptMessagePayload, MessageAttachmentNamespace>(webView) {
    /**
     * A new namespace instance is built on every access.
     */
    override val namespace: MessageAttachmentNamespace
        get() = MessageAttachmentNamespace()

    private fun handleCreateItemAsync(message: JavascriptMessage<JavascriptMessagePayload>): Deferred<Any?> {
        val createNewItemTask = CompletableDeferred<CreateAttachmentResponse>()

        // The returned deferred stays pending until the callback completes createNewItemTask.
        messageAttachmentCallback.requestCreateItem(createNewItemTask)

        return createNewItemTask
    }

    private fun handleDownloadItemAsync(message: JavascriptMessage<JavascriptMessagePayload>): Deferred<Any?> {
        // The deferred is completed when it is created, so the reply does not wait for the
        // download to happen.
        val downloadTask = CompletableDeferred<Any?>(JavascriptSuccessEmptyResult())

        // The raw parameters map is converted to a typed payload before its item is handed to the
        // callback.
        val downloadItemPayload = KotlinUtilsKt.convertMapToObject(message.parameters, DownloadItemPayload::class.java)
        val item = downloadItemPayload.item as Item
        messageAttachmentCallback.requestDownloadItem(item)
        
        return downloadTask

    }

    private fun handleEditItemAsync(message: JavascriptMessage<JavascriptMessagePayload>): CompletableDeferred<EditAttachmentResponse> {
        val editItemPayload = KotlinUtilsKt.convertMapToObject(message.parameters, EditItemPayload::class.java)
        val itemId = editItemPayload.itemId

        // Without an itemId the callback is never called, and an already-completed default
        // EditAttachmentResponse is returned.
        if(itemId != null) {
            val editTask = CompletableDeferred<EditAttachmentResponse>()
            messageAttachmentCallback.requestEditItem(itemId, editTask)
            return editTask
        } else {
            return CompletableDeferred(EditAttachmentResponse())
        }

    }

    override suspend fun handleJavascriptMessageAsync(message: JavascriptMessage<JavascriptMessagePayload>): Deferred<*>? {
        // getIfPresent matches names exactly, so a name like "deleteItem" or "EditItem" falls back
        // to unknown.
        val action = Enums.getIfPresent(MessageAttachmentJavascriptAction::class.java, message.action).or(MessageAttachmentJavascriptAction.unknown)
        return when(action) {
            MessageAttachmentJavascriptAction.createNewItem -> handleCreateItemAsync(message)
            MessageAttachmentJavascriptAction.editItem -> handleEditItemAsync(message)
            MessageAttachmentJavascriptAction.downloadItem -> handleDownloadItemAsync(message)
            // Unknown actions produce no deferred at all.
            MessageAttachmentJavascriptAction.unknown -> null
        }
    }

}
