/*
 * Exposes "auth" as a bridge namespace, listing AuthJavascriptAction's value names as its actions.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class AuthNamespace : JavascriptNamespace() {

    override fun getName(): String = "auth"

    override fun getActions(): Array<String> = AuthJavascriptAction.values().map { it.name }.toTypedArray()
}
