/*
 * Runs the Play Services check and, only if it passes, token registration on the shared manager.
 * Separately reports whether notifications apply, which needs a visible notification center and a
 * device other than a Kindle Fire.
 */
package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.app.Activity;

import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class GCMUtils {
    public static void setupGCMService(Activity activity, boolean isNewAccount) {
        if (GCMNotificationsManager.getInstance().initialPlayServices(activity)) {
            GCMNotificationsManager.getInstance().registerGCMToken(activity);
        }
    }

    public static boolean isGCMServiceEnabled() {
        return Session.getInstance().isNotificationCenterVisible() && !Utils.isKindleFire();
    }
}
