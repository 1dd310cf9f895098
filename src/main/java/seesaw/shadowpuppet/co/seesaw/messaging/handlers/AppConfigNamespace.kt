/*
 * Exposes "appConfig" as a bridge namespace, whose actions are AppConfigJSAction's value names.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppConfigNamespace : JavascriptNamespace() {

    override fun getName(): String = "appConfig"

    override fun getActions(): Array<String> = AppConfigJSAction.values().map { it.name }.toTypedArray()
}
