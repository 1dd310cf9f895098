/*
 * Keeps a single eagerly created instance that asks the server to drop this device's stored push
 * token. unregisterFromServer reads the token FCMRegistrationService saved in their shared
 * preferences file. When no token is saved it does nothing, and the callback is never invoked.
 * After the server confirms, it clears the FCM sent flag and the saved token, so a later
 * registration starts fresh; on failure, local state is left as it was.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Classes and handlers dealing with push registration
 *
 */
public class FCMNotificationsManager {
    // preference key for the app version
    public static final String PROPERTY_APP_VERSION = "appVersion";
    static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    // singleton instance
    private static FCMNotificationsManager ourInstance = new FCMNotificationsManager();

    private FCMNotificationsManager() {

    }

    public static FCMNotificationsManager getInstance() {
        return ourInstance;
    }

    /**
     * Preference key under which FCMRegistrationService stores the registration token.
     */
    static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Yields "" when nothing is stored, which unregisterFromServer treats as no token.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = FCMRegistrationService.getFCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        return registrationId;
    }

    public interface UnregisterFCMTokenFromServerCallback {
        void success();
        void failure(NetworkAdaptor.Error error);
    }

    /**
     * unregister android push notification from the server
     *
     * @param context
     * @param personID
     * @param callback
     */
    public void unregisterFromServer(final Context context, String personID, final UnregisterFCMTokenFromServerCallback callback) {
        final String token = getRegistrationId(context);

        if (!token.isEmpty()) {
            NetworkAdaptor.unregisterFCMOrGCMToken(token, personID, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse response) {
                    // Clears the FCM flag and blanks the saved id, so isFCMTokenRegistered reports
                    // false and the next registration job sends a token again.
                    FCMRegistrationService.storeIsFCMOrGCMTokenSentToServer(context, false, true ,"");

                    // The callback may be null; both paths check before calling it.
                    if (callback != null) {
                        callback.success();
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        }
    }
}
