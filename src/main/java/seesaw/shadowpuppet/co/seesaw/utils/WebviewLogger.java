/*
 * Sends log messages that come from the web view. The level string is matched without regard to
 * case against info, warn and error, and a message with any other level, including null, is
 * dropped. Debug builds print the message locally; other builds send it over the network with the
 * level added to the payload.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class WebviewLogger {
    private static final String logTag = "[TEST_ENV_ONLY]:";

    public enum LogLevel {
        INFO, WARN, ERROR, UNKNOWN
    }

    /**
     * For example, "Warn" maps to WARN. A null level returns UNKNOWN quietly, while an unknown
     * string logs an error first and then returns UNKNOWN.
     */
    private static LogLevel getLogLevel(String webviewPassedLevel) {
        if (webviewPassedLevel != null) {
            String lowercaseLevel = webviewPassedLevel.toLowerCase();

            switch (lowercaseLevel) {
                case "info":
                    return LogLevel.INFO;
                case "warn":
                    return LogLevel.WARN;
                case "error":
                    return LogLevel.ERROR;
                default:
                    String logMessage = String.format(
                            "Logger called with invalid log level %s. Please use INFO, WARN, or ERROR, or add a new value to the LogLevel Enum.",
                            webviewPassedLevel
                    );
                    Log.e(logTag, logMessage);

                    return LogLevel.UNKNOWN;
            }
        }

        return LogLevel.UNKNOWN;
    }

    public static void log(String message, Map<String, Object> payload, String webviewPassedLevel) {
        LogLevel level = getLogLevel(webviewPassedLevel);
        if (level.equals(LogLevel.UNKNOWN)) {
            return;
        }

        // A null payload is replaced with an empty map so that toString and put below can run.
        if (payload == null) {
            payload = new HashMap<>();
        }

        if (Utils.isDebugBuild()) {
            String logMessage = String.format("\n Message: %s\n Level: %s\n Payload: %s", message, webviewPassedLevel, payload.toString());
            Log.i(logTag, logMessage);
        } else {
            // This adds a "level" key to the caller's own map. The value is the string exactly as
            // passed, such as "WARN", not lowercased.
            payload.put("level", webviewPassedLevel);
            NetworkAdaptor.logDebugInfoWithPayload("client_debug", message, payload);
        }
    }
}
