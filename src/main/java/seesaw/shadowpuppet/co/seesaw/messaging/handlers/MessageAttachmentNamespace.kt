/*
 * Names this namespace and lists every action constant name as an action, including unknown.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class MessageAttachmentNamespace: JavascriptNamespace() {
    override fun getName(): String = "messageAttachment"
    override fun getActions(): Array<String> = MessageAttachmentJavascriptAction.values().map { it.name }.toTypedArray()
}
