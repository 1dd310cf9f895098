package apiserver;

/** Test-only changes to a running stand-in's data, for tests that start from another state than the seed. */
public final class StoreSetup {
    private StoreSetup() {}

    public static void setFeatureFlag(StandInApiServer server, String name, Object value) {
        synchronized (server.store) {
            server.store.featureFlags.put(name, value);
        }
    }

    public static void setSignInMode(StandInApiServer server, String className, String mode) {
        synchronized (server.store) {
            server.store.classNamed(className).signInMode = mode;
        }
    }

    public static void setParentAccess(StandInApiServer server, String className, boolean on) {
        synchronized (server.store) {
            server.store.classNamed(className).parentAccess = on;
        }
    }

    /** The state the teacher's "send back for revision" leaves a post in (ItemActionsApi.sendBackAsDraft). */
    public static void sendBack(StandInApiServer server, String text) {
        synchronized (server.store) {
            for (Store.Item i : server.store.items.values()) {
                if (text.equals(i.text)) {
                    i.approvalStatus = -2;
                }
            }
        }
    }
}
