package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.common.base.Enums;

import java.util.LinkedHashMap;
import java.util.Map;

import k.d0.Ranges;
import k.NoWhenBranchMatchedException;
import k.w.Maps;
import k.y.Continuation;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Deferreds;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage;
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView;

public final class InitializerJavascriptHandler extends
        JavascriptHandler<JavascriptMessagePayload, InitializerNamespace> {

    /**
     * The mapping is captured once here, so handlers created later are never listed.
     */
    public InitializerJavascriptHandler(ServerBridgeWebView webView, JavascriptHandler<?, ?>[] otherHandlers) {
        super(webView);
        // Capacity is at least 16. LinkedHashMap keeps the reply in the same order as
        // otherHandlers.
        Map<String, String[]> namespaceMapping = new LinkedHashMap<>(Ranges.coerceAtLeast(Maps.mapCapacity(otherHandlers.length), 16));
        for (JavascriptHandler other : otherHandlers) {
            // Handlers sharing a namespace name overwrite each other, and the later one in the
            // array wins. An empty array gives an empty map.
            namespaceMapping.put(other.getNamespace().getName(), other.getNamespace().getActions());
        }
        this.namespaceToMethodsMapping = namespaceMapping;
    }

    @Override
    public InitializerNamespace getNamespace() {
        return new InitializerNamespace();
    }

    @Override
    protected Object handleJavascriptMessageAsync(
            JavascriptMessage<JavascriptMessagePayload> message, Continuation<? super Deferred<? extends Object>> $completion) {
        InitializerJavascriptAction action = Enums
                .getIfPresent(InitializerJavascriptAction.class, message.getAction())
                .or(InitializerJavascriptAction.unknown);
        switch (action) {
            case fetchSupportedHandlers:
                return handleFetchSupportedHandlersAsync(message);
            case unknown:
                return null;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private Map<String, String[]> namespaceToMethodsMapping;

    private final Deferred<Map<String,String[]>> handleFetchSupportedHandlersAsync(
            JavascriptMessage<JavascriptMessagePayload> message) {
        // Returns the map built in the constructor, the same instance on every call.
        return Deferreds.completed(namespaceToMethodsMapping);
    }

}
