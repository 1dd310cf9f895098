/*
 * Turns the server's draft_access string into a DraftAccess value and combines it with the current
 * Session's role to decide whether drafts are allowed. isDraftAccessEnabled settles most cases
 * from the session role and reads the stored value only for other sessions. Strings that match no
 * constant are logged through NetworkAdaptor and treated as absent.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PlusFeatureAccess implements Serializable {
    public enum DraftAccess {
        ENABLED,
        ENABLED_WITH_NO_MODAL,
        DISABLED,
        HIDDEN;

        /**
         * Counts ENABLED and ENABLED_WITH_NO_MODAL as enabled; DISABLED, HIDDEN and null do not.
         */
        public static boolean isDraftsEnabled(DraftAccess draftAccess) {
            return (draftAccess == ENABLED_WITH_NO_MODAL || draftAccess == ENABLED);
        }
    }

    //this field can be null
    @SerializedName("draft_access")                           private String draftAccess;
    @SerializedName("multipage_access")                       public HashMap<String, String> multipageAccess;

    private void logDraftAccessError() {
        HashMap<String, Object> debugInfo = new HashMap<>();
        debugInfo.put("draft_access", this.draftAccess);
        NetworkAdaptor.logDebugInfoWithPayload("getDraftAccessError", "getDraftAccessError", debugInfo);
    }

    public PlusFeatureAccess.DraftAccess getDraftAccess() {
        if (draftAccess == null) {
            return null;
        }

        PlusFeatureAccess.DraftAccess[] allDrafAccessTypes = PlusFeatureAccess.DraftAccess.values();
        for (PlusFeatureAccess.DraftAccess draftAccessType : allDrafAccessTypes) {
            // Compares with the constant names, ignoring case, so "enabled_with_no_modal" gives
            // ENABLED_WITH_NO_MODAL.
            if (draftAccessType.toString().equalsIgnoreCase(draftAccess)) {
                return draftAccessType;
            }
        }
        // Reached only for a non-null string that matches no constant; the raw value is sent in
        // the debug payload before null is returned.
        logDraftAccessError();
        return null;
    }

    //Teachers should be independent of the feature access
    public boolean isDraftAccessEnabled() {
        Session session = Session.getInstance();
        // Parent and shared-device sessions are checked first, so they get false even if
        // isTeacherSession would also be true.
        if (session.isParentSession() || session.isClassroomSharedDeviceSession()) {
            return false;
        }

        if (session.isTeacherSession()) {
            return true;
        }

        DraftAccess draftAccess = getDraftAccess();
        // Only ENABLED_WITH_NO_MODAL gives true here; plain ENABLED gives false, whereas
        // isDraftsEnabled accepts both.
        return (draftAccess != null && draftAccess.equals(DraftAccess.ENABLED_WITH_NO_MODAL));
    }
}
