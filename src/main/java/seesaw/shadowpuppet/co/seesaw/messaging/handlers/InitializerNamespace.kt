package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class InitializerNamespace : JavascriptNamespace() {

    override val name: String
        get() = "initializer"

    /**
     * Action names are the enum constant names, so renaming one changes the bridge.
     */
    override val actions: Array<String>
        get() = InitializerJavascriptAction.values().map { it.name }.toTypedArray()
}
