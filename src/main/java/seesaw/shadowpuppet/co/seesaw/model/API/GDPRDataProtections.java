/*
 * Gson-mapped pair of data-protection flags, which requiresProtectionsAcceptance combines into one
 * answer to whether any acceptance step is still needed.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class GDPRDataProtections extends APIObject {
    @SerializedName("tos_and_privacy_policy")
    public boolean requiresTOSAndPrivacyPolicyAcceptance;

    @SerializedName("parental_consent")
    public boolean requiresParentalConsent;

    @Override
    public String id() {
        return null;
    }

    /**
     * True when either flag is set; a missing JSON key leaves its boolean at false, so an empty
     * object requires nothing.
     */
    public boolean requiresProtectionsAcceptance() {
        return requiresTOSAndPrivacyPolicyAcceptance || requiresParentalConsent;
    }
}
