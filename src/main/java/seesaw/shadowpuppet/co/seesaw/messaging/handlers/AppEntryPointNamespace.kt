/*
 * Exposes "entryPoint" as a bridge namespace, listing AppEntryPointJavascriptAction's value names
 * as its actions.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppEntryPointNamespace : JavascriptNamespace() {
    override fun getName(): String = "entryPoint"

    override fun getActions(): Array<String> = AppEntryPointJavascriptAction.values().map { it.name }.toTypedArray()

}
