// Stand-in for Fabric's io.fabric.sdk.android.Kit: the common type of the kits handed to
// Fabric.a(Context, Kit...). Kits here only learn the application context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    void attach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** A short name for log lines. */
    public abstract String getIdentifier();
}
