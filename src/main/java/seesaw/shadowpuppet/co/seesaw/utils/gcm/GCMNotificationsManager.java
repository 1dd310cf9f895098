package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Process-wide singleton for GCM registration. The registration ID and the app versionCode it was
 * issued under are cached in the "SEESAW-PARENTS" shared preferences.
 */
public class GCMNotificationsManager {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging mGcm;
    private String mRegistrationId;


    /**
     * Last recoverable Play Services error code a dialog was shown for. It starts at 0
     * (ConnectionResult.SUCCESS), which no error code equals, so the first error always shows a
     * dialog.
     */
    private int mPreviousPlayServicesResultCode = 0;

    private static GCMNotificationsManager ourInstance = new GCMNotificationsManager();

    /**
     * registerGCMToken does nothing until initialPlayServices has set this to true.
     */
    private boolean mIsPlayServiceEnabled = false;

    public static GCMNotificationsManager getInstance() {
        return ourInstance;
    }

    private GCMNotificationsManager() {
    }

    /**
     * @return true if play services is available and the user can continue to register for gcm, otherwise false.
     */
    public boolean initialPlayServices(Activity activity) {
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable error shows a resolution dialog only when its code differs from the
            // last one shown, so repeated calls don't stack identical dialogs. A different code
            // shows again.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                //Show the error dialog only once per result code
                if (mPreviousPlayServicesResultCode != resultCode) {
                    mPreviousPlayServicesResultCode = resultCode;
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                Log.i("Seesaw", "This device does not support play service.");
            }
            // Any failure, recoverable or not, disables registration until a later call succeeds.
            mIsPlayServiceEnabled = false;
        } else {
            mIsPlayServiceEnabled = true;
            result = true;
        }
        return result;
    }

    public void registerGCMToken(Context context) {
        //Only register when play services are available
        if (!mIsPlayServiceEnabled) {
            return;
        }

        mGcm = GoogleCloudMessaging.getInstance(context);
        // An empty ID means either none is stored or the app version changed, so an update forces
        // a fresh registration.
        mRegistrationId = getRegistrationId(context);

        if (mRegistrationId.isEmpty()) {
            registerInBackground(context);
        } else {
            // A cached ID is still sent to the backend on every call, tied to the current
            // session's person.
            sendRegistrationIdToBackend();
            Log.i("SEESAW-PARENTS", "Device registered, registration ID:%s" + mRegistrationId);
        }
    }

    public void unregisterFromServer() {
        // Only an ID this instance has loaded or registered is sent. Before registerGCMToken runs
        // in this process, the ID is null and nothing is unregistered.
        if (mRegistrationId != null &&
                !mRegistrationId.isEmpty()) {
            NetworkAdaptor.unregisterGCMToken(mRegistrationId, Session.getInstance().getPerson().personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse data) {

                }

                @Override
                public void failure(NetworkAdaptor.Error error) {

                }
            });
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("SEESAW-PARENTS", "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, clear the registration ID.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersionCode(context); // current version
        if (registeredVersion != currentVersion) {
            Log.i("SEESAW-PARENTS", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final Context context) {
        // mGcm.register blocks on network I/O, so it runs off the main thread.
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... params) {
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Order is register, send to backend, then store. If register throws
                    // IOException, nothing is sent or stored, so the next registerGCMToken call
                    // registers again.
                    mRegistrationId = mGcm.register(SENDER_ID);
                    Log.i("SEESAW-PARENTS", "Device registered, registration ID:%s" + mRegistrationId);

                    // Send the registration ID to the server.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, mRegistrationId);
                } catch (IOException ex) {
                    Log.e("SEESAW-PARENTS", "Failed to register GCM: " + ex.toString());
                }
                return null;
            }
        }.execute(null, null, null);
    }


    /**
     * Sends the registration ID to the server.
     */
    private void sendRegistrationIdToBackend() {
        // Requires Session to hold a person. The token is registered against that personId.
        NetworkAdaptor.registerGCMToken(mRegistrationId, Session.getInstance().getPerson().personId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse data) {

            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utils.getAppVersionCode(context);
        Log.i("SEESAW-PARENTS", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }
}
