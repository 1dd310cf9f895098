// Stand-in for Fabric's io.fabric.sdk.android.Fabric (SDK start-up, "with"): keeps the kits it
// was started with. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts Fabric with kits (the first start wins; later calls return the same instance). */
    public static synchronized Fabric a(Context context, Kit... kits) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            List<Kit> list = new ArrayList<>();
            for (Kit kit : kits) {
                if (kit == null) continue;
                kit.attach(app);
                list.add(kit);
                Log.d(TAG, "started kit " + kit.getIdentifier() + " (local only)");
            }
            instance = new Fabric(Collections.unmodifiableList(list));
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public List<Kit> getKits() {
        return kits;
    }
}
