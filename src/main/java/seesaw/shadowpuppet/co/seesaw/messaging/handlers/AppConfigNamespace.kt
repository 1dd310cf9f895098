package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppConfigNamespace : JavascriptNamespace() {

    override val name: String
        get() = "appConfig"

    /**
     * Action names are the enum constant names, so renaming one changes the bridge.
     */
    override val actions: Array<String>
        get() = AppConfigJSAction.values().map { it.name }.toTypedArray()
}
