/*
 * Host hooks for attachment actions: create and edit receive a deferred to complete with their
 * response, while download takes an Item and returns nothing.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import kotlinx.coroutines.CompletableDeferred;

import seesaw.shadowpuppet.co.seesaw.model.Item;

public interface MessageAttachmentJavascriptHandlerCallback {
  void requestCreateItem(CompletableDeferred<CreateAttachmentResponse> deferredResult);
  void requestEditItem(String itemId, CompletableDeferred<EditAttachmentResponse> deferredResult);
  void requestDownloadItem(Item item);

}
