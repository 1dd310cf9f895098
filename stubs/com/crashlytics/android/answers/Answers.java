// Stand-in for Fabric's com.crashlytics.android.answers.Answers (event analytics kit). Events are
// written to the local log only; nothing is sent.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";
    private static final Answers SHARED = new Answers();

    public Answers() {
    }

    /** The shared instance. */
    public static Answers o() {
        return SHARED;
    }

    /** Logs a custom event. */
    public void a(CustomEvent event) {
        if (event != null) Log.d(TAG, "event " + event);
    }

    @Override
    public String getIdentifier() {
        return "answers";
    }
}
