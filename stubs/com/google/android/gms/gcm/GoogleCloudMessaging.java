// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (legacy push
// messaging). There is no push service here: register() always fails with an IOException, as the
// real client does when it cannot reach the service, and callers keep their unregistered path.
// Incoming intents are still classified, so a locally sent message intent is handled normally.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    /** A regular data message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** Intent extra naming the message type; a message without it is a regular one. */
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    /** Would register with the push service for the sender ids; always throws here. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("no push service");
    }

    /** The type of a received message intent, or null for no intent. */
    public String getMessageType(Intent intent) {
        if (intent == null) return null;
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
