// Stand-in for Fabric's com.crashlytics.android.Crashlytics (crash reporting kit) and its
// Builder. Reports nothing remotely: the user identifier is kept and logged locally.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile String userIdentifier;

    private final List<Kit> kits;

    private Crashlytics(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    /** Kits bundled with this one (e.g. Answers). */
    public List<Kit> getKits() {
        return kits;
    }

    @Override
    public String getIdentifier() {
        return "crashlytics";
    }

    public static class Builder {
        private final List<Kit> kits = new ArrayList<>();

        public Builder() {
        }

        /** Bundles another kit (Answers) with Crashlytics. */
        public Builder a(Kit kit) {
            if (kit != null) kits.add(kit);
            return this;
        }

        /** Builds the kit. */
        public Crashlytics a() {
            return new Crashlytics(kits);
        }
    }
}
