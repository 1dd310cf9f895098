/*
 * Exposes "initializer" as a bridge namespace, listing InitializerJavascriptAction's value names
 * as its actions.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers

class InitializerNamespace : JavascriptNamespace() {

    override fun getName(): String = "initializer"

    override fun getActions(): Array<String> = InitializerJavascriptAction.values().map { it.name }.toTypedArray()
}
