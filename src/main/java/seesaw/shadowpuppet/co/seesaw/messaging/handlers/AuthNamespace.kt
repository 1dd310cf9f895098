package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AuthNamespace : JavascriptNamespace() {

    override val name: String
        get() = "auth"

    /**
     * Action names are the enum constant names, so renaming one changes the bridge.
     */
    override val actions: Array<String>
        get() = AuthJavascriptAction.values().map { it.name }.toTypedArray()
}
