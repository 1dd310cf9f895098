/*
 * Attachment namespace actions: create, edit and download, plus an unknown constant.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

enum MessageAttachmentJavascriptAction {
  createNewItem,
  editItem,
  downloadItem,
  unknown
}
