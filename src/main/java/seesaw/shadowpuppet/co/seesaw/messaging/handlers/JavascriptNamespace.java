/*
 * Names a bridge namespace and lists its actions; the interface name adds a prefix to that name,
 * so "Auth" becomes "androidBridge_Auth".
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

public abstract class JavascriptNamespace {
    public abstract String getName();

    public abstract String[] getActions();

    public final String createCompatibleJavascriptInterfaceName() {
        return "androidBridge_" + this.getName();
    }
}
