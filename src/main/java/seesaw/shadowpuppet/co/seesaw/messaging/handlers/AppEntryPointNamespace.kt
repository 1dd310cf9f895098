package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppEntryPointNamespace : JavascriptNamespace() {
    override val name: String
        get() = "entryPoint"

    /**
     * Action names are the enum constant names, so renaming one changes the bridge.
     */
    override val actions: Array<String>
        get() = AppEntryPointJavascriptAction.values().map { it.name }.toTypedArray()

}
