/*
 * Holds the fixed result text sent back to the web page when a message is answered without a
 * value, reached through the static Companion.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class JavascriptSuccessEmptyResult {
    public static final Companion Companion = new Companion(null);

    /**
     * respondToAction(messageId) wraps this text in double quotes, so the page receives
     * respond(id, "undefined"): a string, not the JavaScript undefined value.
     */
    private static final String RESULT_MESSAGE = "undefined";

    public static final class Companion {
        private Companion() {}

        public final String getRESULT_MESSAGE() {
            return JavascriptSuccessEmptyResult.RESULT_MESSAGE;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
