/*
 * Exposes "appDelegate" as a bridge namespace, listing AppDelegateJSAction's value names as its
 * actions.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AppDelegateNamespace : JavascriptNamespace() {

    override fun getName(): String = "appDelegate"

    override fun getActions(): Array<String> = AppDelegateJSAction.values().map { it.name }.toTypedArray()
}
