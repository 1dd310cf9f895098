/*
 * Runs as a JobIntentService that sends the device's FCM token to the server whenever the stored
 * "sent" flag is not set. onHandleWork exits when Play Services are unavailable or the FCM flag is
 * already set. Otherwise it takes the token from the intent's FCM_TOKEN extra, subscribes to
 * topics, unregisters any saved legacy GCM token and sends the new token. Both flags, the app
 * version and the token live in one SharedPreferences file shared with FCMNotificationsManager,
 * written through storeIsFCMOrGCMTokenSentToServer. A failed send clears the FCM flag, so a later
 * job tries again.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FCMRegistrationService extends JobIntentService {
    /**
     * Each topic here is subscribed to on every registration attempt.
     */
    private static final String[] TOPICS = {"global"};
    /**
     * JobIntentService identifies this work by JOB_ID, so enqueueWork must keep passing the same
     * id for this service.
     */
    static final int JOB_ID = 1;
    private static final String FCMREGISTRATIONSERVICE_TAG = FCMRegistrationService.class.getSimpleName();

    public static void enqueueWork(Context context, Intent intent) {

        enqueueWork(context, FCMRegistrationService.class, JOB_ID, intent);
    }

    private static final String KEY_IS_FCM_TOKEN_SENT_TO_SERVER = "key_is_fcm_token_sent_to_server";
    private static final String KEY_IS_GCM_TOKEN_SENT_TO_SERVER = "key_is_gcm_token_sent_to_server";
    /**
     * Token from the current intent, read later by the asynchronous callback in
     * sendRegistrationIdToBackend.
     */
    private String mToken = "";

    /**
     * One preferences file holds both flags, the app version and the saved registration id, for
     * this service and FCMNotificationsManager alike.
     */
    public static SharedPreferences getFCMPreferences(Context context) {
        return context.getSharedPreferences("SEESAW-PARENTS", MODE_PRIVATE);
    }

    /**
     * Both flags default to false, so a fresh install reports neither token as registered.
     */
    public static boolean isFCMTokenRegistered(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        boolean isFCMTokenSentToServer = prefs.getBoolean(KEY_IS_FCM_TOKEN_SENT_TO_SERVER, false);

        return isFCMTokenSentToServer;
    }

    public static boolean isGCMTokenRegistered(Context context) {
        SharedPreferences prefs = getFCMPreferences(context);
        boolean isFCMTokenSentToServer = prefs.getBoolean(KEY_IS_GCM_TOKEN_SENT_TO_SERVER, false);

        return isFCMTokenSentToServer;
    }

    private void sendRegistrationIdToBackend(Person person) {
        if(mToken == null || person == null)
            return;

        // Only success stores mToken as the saved id and sets the FCM flag; failure clears both,
        // so the next job sends again.
        NetworkAdaptor.registerFCMOrGCMToken(mToken, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                Log.d(FCMNotificationsManager.class.getSimpleName(), "FCM Registration Success");
                storeIsFCMOrGCMTokenSentToServer(getApplicationContext(), true, true, mToken);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                Log.d(FCMNotificationsManager.class.getSimpleName(), "FCM Registration Failed");
                storeIsFCMOrGCMTokenSentToServer(getApplicationContext(), false, true, "");
            }
        });
    }

    /**
     * Writes one flag chosen by useFCM, plus the current app version and the id. FCM and GCM share
     * the single id key, so every call overwrites it, and apply writes to disk asynchronously.
     */
    public static void storeIsFCMOrGCMTokenSentToServer(Context context, boolean isFCMTokenSentToServer, boolean useFCM, String registrationId) {
        SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = Utils.getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(useFCM ? KEY_IS_FCM_TOKEN_SENT_TO_SERVER : KEY_IS_GCM_TOKEN_SENT_TO_SERVER, isFCMTokenSentToServer);
        editor.putInt(FCMNotificationsManager.PROPERTY_APP_VERSION, appVersion);
        editor.putString(FCMNotificationsManager.PROPERTY_REG_ID, registrationId);
        editor.apply();
    }

    private void subscribeTopics() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * The legacy token is read from the same PROPERTY_REG_ID key FCM uses, so an empty id skips
     * the server call even when the GCM flag is set.
     */
    private void unregisterGCMTokenIfSaved(final Person person) {
        // if legacy Google Cloud Messaging token is set, unregister from server to be replaced by Firebase token
        if (isGCMTokenRegistered(this)) {
            // get saved GCM token from preference
            SharedPreferences preferences = getFCMPreferences(this);
            String savedToken = preferences.getString(FCMNotificationsManager.PROPERTY_REG_ID, "");
            if (!StringUtils.isEmpty(savedToken)) {
                // server call to unregister this GCM token
                NetworkAdaptor.unregisterFCMOrGCMToken(savedToken, person.personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse response) {
                        // Success clears the GCM flag and blanks the shared id.
                        storeIsFCMOrGCMTokenSentToServer(FCMRegistrationService.this, false, false, "");
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        // unable to unregister on the server; reset the local instance ID off the main thread
                        new Thread() {
                            public void run() {
                                try {
                                    // The GCM and FCM flags and the id are cleared only if this call
                                    // does not throw, so the replacement FCM token is registered.
                                    // Otherwise the flag stays set, and a later run tries again.
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                    storeIsFCMOrGCMTokenSentToServer(FCMRegistrationService.this, false, false, "");
                                    storeIsFCMOrGCMTokenSentToServer(FCMRegistrationService.this, false, true, "");
                                } catch (IOException e) {
                                    Log.e(FCMREGISTRATIONSERVICE_TAG, "failure: ", e);
                                }
                            }
                        }.start();
                    }
                });
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        boolean requestedRegistration = false;

        try {
            if (!AppUtils.isPlayServicesEnabled(this)) {
                stopSelf();
                return;
            } else {
                if (!isFCMTokenRegistered(this)) {
                    requestedRegistration = true;

                    // A null or empty token, or no signed-in person, ends the job before any
                    // server call; these returns still run the finally block.
                    mToken = intent.getStringExtra("FCM_TOKEN");

                    Person person = Session.getInstance().getPerson();

                    if(StringUtils.isEmpty(mToken) || person == null)
                        return;

                    Log.i(FCMREGISTRATIONSERVICE_TAG, "FCM Registration Token received");

                    // Legacy cleanup and registration are both asynchronous, and each callback
                    // rewrites the shared id key when it completes, in whichever order they
                    // finish.
                    subscribeTopics();
                    unregisterGCMTokenIfSaved(person);
                    sendRegistrationIdToBackend(person);
                }
            }
        } finally {
            // registration was requested but no token was received
            if (requestedRegistration && StringUtils.isEmpty(mToken)) {
                Log.e(FCMREGISTRATIONSERVICE_TAG, "Registration failed");

                // Writes the FCM flag as false and blanks the saved id. An intent without an
                // FCM_TOKEN extra lands here, but a token with no signed-in person does not.
                storeIsFCMOrGCMTokenSentToServer(getApplicationContext(), false, true, "");
            }
        }
    }
}
