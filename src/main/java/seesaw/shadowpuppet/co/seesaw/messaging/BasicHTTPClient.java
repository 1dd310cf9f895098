/*
 * Runs HTTP requests synchronously through one OkHttpClient shared by every caller, returning the
 * Response. An IOException from the call reaches the caller unchecked, rethrown by rethrow without
 * being wrapped.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class BasicHTTPClient {

    public static final BasicHTTPClient INSTANCE = new BasicHTTPClient();

    /**
     * One client for the whole process, so every request goes through the same OkHttpClient
     * instance.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private BasicHTTPClient() {}

    public final Response sendSynchronousRequest(Request request) {
        Intrinsics.checkNotNullParameter(request, "request");
        try {
            // execute() blocks the calling thread until the response arrives, so Android callers
            // must stay off the main thread.
            Response response = client.newCall(request).execute();
            Intrinsics.checkNotNullExpressionValue(response, "client.newCall(request).execute()");
            return response;
        } catch (IOException e) {
            // rethrow throws the original IOException itself; the throw keyword only marks this
            // branch as ending.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
