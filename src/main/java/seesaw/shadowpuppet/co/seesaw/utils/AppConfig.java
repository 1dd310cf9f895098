/*
 * Process-wide singleton holding the app's EventBus and the application reference used for
 * preferences and resources. setup must run before any method that reads preferences or strings,
 * because those methods use the stored application. All preferences live in one private file,
 * which holds the install id and the walkthrough state.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.eventbus.EventBus;

import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.BuildConfig;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;

public class AppConfig {

    /**
     * Created eagerly when the class loads, together with the EventBus that every getEventBus
     * caller receives.
     */
    private static AppConfig ourInstance = new AppConfig();
    private EventBus mEventBus = new EventBus();
    private SeesawApplication mApplication;

    public static AppConfig getInstance() {
        return ourInstance;
    }

    private AppConfig() {

    }

    public EventBus getEventBus() {
        return mEventBus;
    }

    public void setup(SeesawApplication application) {
        mApplication = application;
    }

    /**
     * The first call creates a random UUID and saves it, and later calls return the stored value.
     * apply writes to disk asynchronously, but the in-memory preferences already hold the new id.
     */
    public String getInstallId() {
        SharedPreferences prefs = mApplication.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
        String id = prefs.getString("DEVICE_ID", null);
        if(id != null) {
            return id;
        }
        String newId = UUID.randomUUID().toString();
        prefs.edit().putString("DEVICE_ID", newId).apply();
        return newId;
    }

    // isFamilyApp REQUIRES:
    // ...that the resource string @string/mc_version equals 'parent' to signify that is the 'Seesaw for Parents' app.
    // ClassroomApp REQUIRES:
    // ...that the resource string @string/mc_version equals 'classroom' to signify that is the 'Seesaw for Schools' app.

    public boolean isClassroomApp() {
        String resValue = mApplication.getString(R.string.mc_version);
        return resValue.equals("classroom");
    }

    public boolean isFamilyApp() {
        String resValue = mApplication.getString(R.string.mc_version);
        return resValue.equals("parent");
    }

    public SharedPreferences getSharedPreferences() {
        return mApplication.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
    }

    /**
     * Returns false until storeShouldShowNewFamilyUserWalkthrough has set the flag.
     */
    public boolean shouldShowNewUserFamilyWalkthrough() {
        SharedPreferences sp = this.getSharedPreferences();
        return sp.getBoolean("key_is_new_fam_account", false);
    }

    public void storeShouldShowNewFamilyUserWalkthrough(boolean shouldShow) {
        SharedPreferences sp = this.getSharedPreferences();
        sp.edit().putBoolean("key_is_new_fam_account", shouldShow).apply();
    }



    /**
     * Returns the negation of hasSeenMainFamilyWalkthroughForVersion.
     */
    public boolean shouldShowUpgradeWalkthrough(String[] acceptableVersions) {
        return !hasSeenMainFamilyWalkthroughForVersion(acceptableVersions);
    }

    /**
     * A version that was never stored reads as empty and counts as not seen; otherwise the stored
     * version matches if it equals, ignoring case, any acceptable version. Example: stored "5.1"
     * with {"5.0", "5.1"} returns true.
     */
    public boolean hasSeenMainFamilyWalkthroughForVersion(String[] acceptableVersions) {

        SharedPreferences sp = this.getSharedPreferences();

        String value = sp.getString("key_last_walkthrough_seen_app_version", "");

        if(StringUtils.isEmpty(value)) {
            return false;
        }

        for(int i = 0; i < acceptableVersions.length; i++) {
            if(value.equalsIgnoreCase(acceptableVersions[i])) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Store the last seen walkthrough version as the current app version name.
     */
    public void storeLastSeenWalkthroughFamilyAppVersionName() {
        SharedPreferences sp = this.getSharedPreferences();
        // The version name is stored and later compared against the acceptable versions in
        // hasSeenMainFamilyWalkthroughForVersion.
        final String strToStore = BuildConfig.VERSION_NAME;
        sp.edit().putString("key_last_walkthrough_seen_app_version", strToStore).apply();
        Log.d("AppConfig", "stored last seen app version: " + strToStore);
    }

}
