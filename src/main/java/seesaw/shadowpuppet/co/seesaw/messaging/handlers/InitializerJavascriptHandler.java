/*
 * Tells the page which bridge namespaces and actions exist. The constructor asks each of the other
 * handlers for its namespace and records name-to-action-list pairs, and a fetchSupportedHandlers
 * request returns that map in an already-completed deferred. The map is built once, so handlers
 * created later are not listed, and this handler appears in it only if it is included in
 * otherHandlers.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.common.base.Enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ranges.RangesKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.CompletableDeferredKt;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage;
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView;

public final class InitializerJavascriptHandler extends
        JavascriptHandler<JavascriptMessagePayload, InitializerNamespace> {

    public InitializerJavascriptHandler(ServerBridgeWebView webView, JavascriptHandler<?, ?>[] otherHandlers) {
        super(webView);
        // The initial capacity is derived from the handler count but never set below 16; the
        // LinkedHashMap keeps the handlers' order when iterated.
        Map<String, String[]> namespaceMapping = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(otherHandlers.length), 16));
        for (JavascriptHandler other : otherHandlers) {
            // getNamespace builds a new namespace object on each call, so it runs twice per
            // handler here. If two handlers share a name, the later one's actions replace the
            // earlier one's while the key keeps its first position.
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
        // The stored map itself is handed out, not a copy.
        return CompletableDeferredKt.CompletableDeferred(namespaceToMethodsMapping);
    }

}
