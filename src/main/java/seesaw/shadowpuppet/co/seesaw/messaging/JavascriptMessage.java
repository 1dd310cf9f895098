/*
 * Gson model for a message sent from the web page: an action name, a parameter map and a messageId
 * used to address the reply. The action and messageId getters throw when their field was never
 * set, for instance when the JSON lacked that key. Their setters reject null, while parameters may
 * be null both when read and when set.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class JavascriptMessage<T extends Serializable> implements Serializable {

    @SerializedName("action")
    public String action;

    @SerializedName("parameters")
    private Map<String, ? extends Object> parameters;

    @SerializedName("messageId")
    public String messageId;

    public final String getAction() {
        // Gson fills the public field directly, so it is null whenever the incoming JSON has no
        // "action" key.
        String str = this.action;
        if (str != null) {
            return str;
        } else {
            // Throws UninitializedPropertyAccessException; the return after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("action");
	    return null;
        }
    }

    public final String getMessageId() {
        String str = this.messageId;
        if (str != null) {
            return str;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("messageId");
	    return null;
        }
    }

    @SuppressWarnings("unchecked")
    public final Map<String, Object> getParameters() {
        // Unchecked cast of the stored map, not a copy; it is null when the JSON had no
        // "parameters" key.
        return (Map<String, Object>) this.parameters;
    }

    public final void setAction(String action) {
        // Throws on null, so a set action always reads back without the uninitialized error.
        Intrinsics.checkNotNullParameter(action, "<set-?>");
        this.action = action;
    }

    public final void setMessageId(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "<set-?>");
        this.messageId = messageId;
    }

    public final void setParameters(Map<String, ? extends Object> parameters) {
        // Unlike the other two setters, this one accepts null.
        this.parameters = parameters;
    }
}
