package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class MessageAttachmentNamespace: JavascriptNamespace() {
    override val name: String
        get() = "messageAttachment"
    /**
     * Built from the enum, so every constant is listed, unknown included.
     */
    override val actions: Array<String>
        get() = MessageAttachmentJavascriptAction.values().map { it.name }.toTypedArray()
}
