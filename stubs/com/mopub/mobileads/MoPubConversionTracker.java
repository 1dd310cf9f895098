// Stand-in for MoPub's com.mopub.mobileads.MoPubConversionTracker (old API: no-arg constructor,
// reportAppOpen(Context)). There is no ad service here: the report is only logged locally.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
    public MoPubConversionTracker() {
    }

    /** Would report the app's first open to the ad network; sends nothing here. */
    public void reportAppOpen(Context context) {
        Log.d("MoPub", "app open not reported (no ad service)");
    }
}
