/*
 * Gson TypeToken for WebViewConfiguration, named after the JSON parse in
 * ServerBridgeWebView.configure, with no members.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.google.gson.reflect.TypeToken;

public final class ServerBridgeWebView$configure$$inlined$fromJson$1 extends TypeToken<WebViewConfiguration> {
}
