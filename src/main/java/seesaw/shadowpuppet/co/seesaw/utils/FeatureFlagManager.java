package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.client.Header;

import seesaw.shadowpuppet.co.seesaw.SeesawApplication;

/**
 * Singleton that loads and manages all of the Feature Flags and
 * provides easy access to determine whether or not different features are enabled.
 */

public class FeatureFlagManager {

    /**
     * Static, so the id is shared across the process and not tied to one instance.
     */
    private static String mVarId;

    public static class FeatureFlagDidChangeEvent {
        private String mFlagName;
        private Object mOldValue;
        private Object mNewValue;

        public FeatureFlagDidChangeEvent(
                String flagName,
                Object oldValue,
                Object newValue) {
            mFlagName = flagName;
            mOldValue = oldValue;
            mNewValue = newValue;
        }

        public String getFeatureName() { return mFlagName; }

        public Object getNewValue() { return mNewValue; }

        public Object getOldValue() { return mOldValue; }
    }

    /**
     * Inner, not static, so instances can only be created through a FeatureFlagManager.
     * updateFeatureFlags does this.
     */
    public class FeatureFlagWasAddedEvent extends FeatureFlagDidChangeEvent {
        public FeatureFlagWasAddedEvent(
                String flagName,
                Object newValue
        ) {
            super(flagName, null, newValue);
        }
    }

    public class FeatureFlagWasRemovedEvent extends FeatureFlagDidChangeEvent {
        public FeatureFlagWasRemovedEvent(
                String flagName,
                Object oldValue) {
            super(flagName, oldValue, null);
        }
    }

    private final static String KEY_FEATURE_FLAGS = "KEY_FEATURE_FLAGS";
    private final static String KEY_VARIATION_ID = "KEY_VARIATION_ID";

    private static FeatureFlagManager ourInstance = new FeatureFlagManager();

    private Map<String, Object> mFeatureFlags;
    private SharedPreferences mSharedPreferences;

    /**
     * @return Feature Flag Manager Singleton
     */
    public static FeatureFlagManager getInstance() {
        return ourInstance;
    }

    /**
     * Ensures that the User's random variation ID has been assigned.
     */
    public void assignUserRandomId() {

        // setup() must have run first, because this reads mSharedPreferences.
        mVarId = getVarIdFromSharedPrefs();

        if (mVarId == null) {
            mVarId = UUID.randomUUID().toString();

            saveVarIdToSharedPrefs();
        }
    }

    /**
     * Given a specific string for the feature name, returns the text value associated with
     * that feature from the loaded flags.  If the feature isn't found returns null.
     */
    public String evaluateFlagForFeatureName(String featureName) {

        // Also returns null when the flag exists but is not a String.
        String retVal = null;
        if (mFeatureFlags != null) {
            if (mFeatureFlags.containsKey(featureName)) {
                Object flag = mFeatureFlags.get(featureName);
                if (isString(flag)) {
                    retVal = (String) flag;
                }
            }
        }

        return retVal;
    }

    /**
     * Evaluates flags for booleans.
     * Returns true only if the flag exists and is a boolean set to true.
     */
    public boolean evaluateFlagForBooleanFeature(String featureName) {
        boolean retVal = false;
        if (mFeatureFlags != null) {
            if (mFeatureFlags.containsKey(featureName)) {
                Object flag = mFeatureFlags.get(featureName);
                if (isBoolean(flag)) {
                    retVal = (boolean) flag;
                }
            }
        }

        return retVal;
    }

    public Number evaluateFlagForIntegerFeature(String featureName) {

        // Returns null when the flag is absent or not a Number.
        Number retVal = null;
        if (mFeatureFlags != null) {
            if (mFeatureFlags.containsKey(featureName)) {
                Object flag = mFeatureFlags.get(featureName);
                if (isNumber(flag)) {
                    retVal = (Number) flag;
                }
            }
        }

        return retVal;
    }

    /**
     * If there's a feature flag to set the max video length, returns that.
     * Otherwise 10 minute (600 second) default value is returned.
     */
    public int evaluateMaxVideoDuration() {
        Number retVal = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_UPLOADABLE_VIDEO_DURATION);

        if (retVal == null) {
            retVal = 600;
        }

        // intValue truncates a fractional flag, so 450.7 becomes 450.
        return retVal.intValue();
    }

    /**
     * If there's a feature flag to set the max video length for recording, returns that.
     * Otherwise 5 minute (300 second) default value is returned.
     */
    public int evaluateMaxVideoRecordingDuration() {
        Number retVal = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_VIDEO_RECORDING_DURATION);

        if (retVal == null) {
            retVal = 300;
        }

        return retVal.intValue();
    }

    /**
     * If there's a feature flag to set the max video size, returns that value.
     * Otherwise 500 is returned as the default.
     */
    public long evaluateMaxVideoSizeInBytes() {
        Number retVal = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_UPLOADABLE_VIDEO_SIZE);

        if (retVal == null) {
            retVal = 500L;
        }

        return retVal.longValue();
    }

    /**
     * If there's a feature flag to set the max size of an imported file, returns that value in
     * bytes. Otherwise 500 MB (500,000,000 bytes) is returned as the default.
     */
    public long evaluateMaxFileSizeInBytes() {
        Number retVal = evaluateFlagForIntegerFeature(FeatureFlagConstants.MAX_UPLOADABLE_FILE_SIZE);

        if (retVal == null) {
            retVal = 500L * Constants.BYTES_PER_MEGABYTE;
        }

        return retVal.longValue();
    }

    public boolean hasFeatureFlags() {
        return (mFeatureFlags != null && !mFeatureFlags.isEmpty());
    }

    /**
     * Returns the live map. Changing it skips both persistence and change events.
     */
    public Map<String, Object> getRawFeatureFlags() {
        return mFeatureFlags;
    }

    public static boolean isString(Object flag) {
        return flag instanceof String;
    }

    public static boolean isBoolean(Object flag) {
        return flag instanceof Boolean;
    }

    public static boolean isNumber(Object flag) {
        return flag instanceof Number;
    }

    // On logout from a teacher session, clear the saved feature flags
    public void handleUserLogOut() {
        if (Session.getInstance().isTeacherSession()) {
            clearFeatureFlags();
        }
    }

    // Clears the feature flags if they have not been previously cleared and resets the Variation ID
    public void clearFeatureFlags() {

        // Does nothing when no flags are loaded, so a repeated call keeps the current variation
        // id.
        if (mFeatureFlags != null) {
            setFeatureFlags(null);

            mVarId = null;
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // The stored id must be removed before assignUserRandomId, or it would reload the old
            // id instead of generating a new one. apply() updates the in-memory preferences
            // immediately.
            editor.remove(KEY_VARIATION_ID);
            editor.apply();

            // Reassign the new Variation ID
            assignUserRandomId();
        }
    }

    public void setup(SeesawApplication application) {

        mSharedPreferences = application.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
        Type MAP_TYPE = new TypeToken<Map<String, Object>>(){}.getType();
        mFeatureFlags = (Map<String, Object>) new Gson().fromJson(mSharedPreferences.getString(KEY_FEATURE_FLAGS, ""), MAP_TYPE);
    }

    public void updateFeatureFlags(Map<String, Object> newFeatureFlags) {

        // The first load stores the flags without posting any events.
        if (mFeatureFlags == null) {
            setFeatureFlags(newFeatureFlags);
            return;
        }
        else {
            // Events read old values from mFeatureFlags, so setFeatureFlags must come after them.
            MapDifference difference = Maps.difference(mFeatureFlags, newFeatureFlags);

            EventBus eventBus = AppConfig.getInstance().getEventBus();
            Map removed = difference.entriesOnlyOnLeft();
            if (!removed.isEmpty()) {

                for (String flag : (Set<String>) removed.keySet()) {
                    eventBus.post(new FeatureFlagWasRemovedEvent(flag, mFeatureFlags.get(flag)));
                }
            }

            Map added = difference.entriesOnlyOnRight();
            if (!added.isEmpty()) {

                for (String flag : (Set<String>) added.keySet()) {
                    eventBus.post(new FeatureFlagWasAddedEvent(flag, newFeatureFlags.get(flag)));
                }
            }

            Map changed = difference.entriesDiffering();
            if (!changed.isEmpty()) {

                for (String flag : (Set<String>) changed.keySet()) {
                    eventBus.post(new FeatureFlagDidChangeEvent(flag, mFeatureFlags.get(flag), newFeatureFlags.get(flag)));
                }
            }
        }
        setFeatureFlags(newFeatureFlags);
    }

    private String getVarIdFromSharedPrefs() {
        String id = mSharedPreferences.getString(KEY_VARIATION_ID, null);

        return id;
    }

    // Encoded as per convention
    public void addVarIdToRequestHeaderWithEncoding(RequestInterceptor.RequestFacade request) {
        try {
            if (mVarId != null) {

                // The quoted id is URL-encoded, so "abc" is sent as varid=%22abc%22. Nothing is
                // sent while mVarId is null.
                String idWithQuotes = "\"" + mVarId + "\"";
                request.addHeader("Cookie", "varid=" + URLEncoder.encode(idWithQuotes, "utf-8"));
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Decoded as per convention
    public void setVarIdFromHeadersWithDecoding(List<Header> headers) {
        // Expects a cookie shaped like varid=%22abc%22; Path=/. It decodes to "abc" with quotes,
        // and the first and last characters are stripped to leave abc. The last matching header
        // wins. Only memory is updated; saveVarIdToSharedPrefs persists the id.
        for (Header header : headers) {
            if (header.getName() != null && header.getName().equals("Set-Cookie")) {

                String value = header.getValue();

                int idStart = value.indexOf("varid=");
                if (idStart < 0) {
                    continue;
                }
                idStart += 6; // Add six to account for varid=
                String postVarId = value.substring(idStart);
                int idEnd = idStart + postVarId.indexOf(";");
                String varid = value.substring(idStart, idEnd);

                try {
                    varid = URLDecoder.decode(varid, "utf-8");
                    varid = varid.substring(1);
                    mVarId = varid.substring(0, varid.length() - 1); // Remove quotes

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveVarIdToSharedPrefs() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_VARIATION_ID, mVarId);
        editor.apply();
    }

    /**
     * Updates the in-memory feature flags and persists them as JSON.
     */
    private void setFeatureFlags(Map<String, Object> featureFlags) {
        mFeatureFlags = featureFlags;
        // Persisted together with the in-memory update, so setup() reloads the latest flags on the
        // next launch.
        mSharedPreferences.edit().putString(KEY_FEATURE_FLAGS, new Gson().toJson(featureFlags)).apply();
    }
}
