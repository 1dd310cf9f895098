package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppDelegateNamespace : JavascriptNamespace() {

    override val name: String
        get() = "appDelegate"

    /**
     * Action names are the enum constant names, so renaming one changes the bridge.
     */
    override val actions: Array<String>
        get() = AppDelegateJSAction.values().map { it.name }.toTypedArray()
}
